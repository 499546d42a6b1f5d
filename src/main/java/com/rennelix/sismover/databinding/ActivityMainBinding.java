/*
 * Holds typed references to the views of the activity_main layout, so callers reach them without
 * repeated lookups. A caller gets an instance from inflate, which builds the layout and hands its
 * root to bind, or straight from bind with a root view inflated elsewhere. bind looks up all
 * twenty-eight required IDs under that root in a fixed order. It calls the private constructor
 * only after every one is found, so every public field is non-null once an instance exists. The
 * first missing ID ends construction with a NullPointerException naming that resource.
 */
package com.rennelix.sismover.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennelix.sismover.R;

/**
 * Implements ViewBinding, so code that only knows the interface can still ask for the root through
 * getRoot.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * The layout's top-level view. bind receives it as a plain View and casts it to LinearLayout
     * before storing it here, and getRoot returns it.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Each field has the same class that bind casts the found view to. If the layout puts this ID
     * on a different view class, bind throws ClassCastException instead of returning a binding.
     */
    @NonNull
    public final LinearLayout btnActivar;

    @NonNull
    public final TextView btnDesplegar;

    @NonNull
    public final ImageView circuloPunteado;

    @NonNull
    public final ImageView iconoCampana;

    @NonNull
    public final LinearLayout listaSismos;

    @NonNull
    public final TextView notaActivar;

    /**
     * The only ScrollView among the fields; it is looked up like any other child of the root.
     */
    @NonNull
    public final ScrollView scrollPrincipal;

    @NonNull
    public final TextView statHoy;

    @NonNull
    public final TextView statSuscritos;

    @NonNull
    public final Button svCalificar;

    @NonNull
    public final Button svCiudad;

    @NonNull
    public final TextView svEstadoDetalle;

    @NonNull
    public final TextView svEstadoTitulo;

    @NonNull
    public final Button svEstoyBien;

    @NonNull
    public final Button svGoogle;

    @NonNull
    public final Button svGuia;

    /**
     * One of two Spinner fields, with svPais below; both are required by bind like the buttons and
     * texts.
     */
    @NonNull
    public final Spinner svMagnitud;

    @NonNull
    public final Spinner svPais;

    @NonNull
    public final Button svProbarSonido;

    @NonNull
    public final Button svUltimoDetalle;

    @NonNull
    public final TextView svUltimoLugar;

    @NonNull
    public final TextView svUltimoMag;

    @NonNull
    public final TextView svUltimoMeta;

    @NonNull
    public final Button svUltimoSenti;

    @NonNull
    public final TextView svUltimoTitulo;

    @NonNull
    public final TextView textoActivar;

    @NonNull
    public final TextView tituloSismos;

    @NonNull
    public final TextView txtVersion;

    /**
     * Private, so instances come only from bind, which has already checked that every argument was
     * found. The constructor just stores references and does no checks of its own.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnActivar,
            @NonNull TextView btnDesplegar, @NonNull ImageView circuloPunteado, @NonNull ImageView iconoCampana,
            @NonNull LinearLayout listaSismos, @NonNull TextView notaActivar, @NonNull ScrollView scrollPrincipal,
            @NonNull TextView statHoy, @NonNull TextView statSuscritos, @NonNull Button svCalificar,
            @NonNull Button svCiudad, @NonNull TextView svEstadoDetalle, @NonNull TextView svEstadoTitulo,
            @NonNull Button svEstoyBien, @NonNull Button svGoogle, @NonNull Button svGuia,
            @NonNull Spinner svMagnitud, @NonNull Spinner svPais, @NonNull Button svProbarSonido,
            @NonNull Button svUltimoDetalle, @NonNull TextView svUltimoLugar, @NonNull TextView svUltimoMag,
            @NonNull TextView svUltimoMeta, @NonNull Button svUltimoSenti, @NonNull TextView svUltimoTitulo,
            @NonNull TextView textoActivar, @NonNull TextView tituloSismos, @NonNull TextView txtVersion) {
        this.rootView = rootView;
        this.btnActivar = btnActivar;
        this.btnDesplegar = btnDesplegar;
        this.circuloPunteado = circuloPunteado;
        this.iconoCampana = iconoCampana;
        this.listaSismos = listaSismos;
        this.notaActivar = notaActivar;
        this.scrollPrincipal = scrollPrincipal;
        this.statHoy = statHoy;
        this.statSuscritos = statSuscritos;
        this.svCalificar = svCalificar;
        this.svCiudad = svCiudad;
        this.svEstadoDetalle = svEstadoDetalle;
        this.svEstadoTitulo = svEstadoTitulo;
        this.svEstoyBien = svEstoyBien;
        this.svGoogle = svGoogle;
        this.svGuia = svGuia;
        this.svMagnitud = svMagnitud;
        this.svPais = svPais;
        this.svProbarSonido = svProbarSonido;
        this.svUltimoDetalle = svUltimoDetalle;
        this.svUltimoLugar = svUltimoLugar;
        this.svUltimoMag = svUltimoMag;
        this.svUltimoMeta = svUltimoMeta;
        this.svUltimoSenti = svUltimoSenti;
        this.svUltimoTitulo = svUltimoTitulo;
        this.textoActivar = textoActivar;
        this.tituloSismos = tituloSismos;
        this.txtVersion = txtVersion;
    }

    /**
     * Returns exactly the object bind received, so views without a field here can still be reached
     * through this root.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Overload with no parent and no attaching. The root's layout attributes then have no parent
     * to turn them into LayoutParams.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed with attach set to false, so the inflater can build LayoutParams
        // from it without attaching. Inflating with attach true would return the parent instead of
        // the new root, and bind would then search the wrong view.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Adding the view after inflation keeps the binding's root the new view rather than the
        // parent. This branch requires a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on a root inflated anywhere, not only by inflate. It returns a binding only when the
     * whole required hierarchy under rootView is present.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Set before each lookup, so after a break it still holds the ID of the view that was
        // missing.
        int id;
        // Labeled block: any failed lookup breaks past the return and falls straight to the error
        // path below. Reaching the end of the block therefore always means a successful return.
        missingId: {
            id = R.id.btnActivar;
            // findChildViewById searches the views under rootView. The cast throws
            // ClassCastException if the view under this ID is not a LinearLayout.
            LinearLayout btnActivar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (btnActivar == null) {
                break missingId;
            }

            // Lookups run in this fixed order, so when several IDs are missing only the first one
            // is reported. For example, if statHoy and txtVersion are both absent, the message
            // names statHoy.
            id = R.id.btnDesplegar;
            TextView btnDesplegar = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (btnDesplegar == null) {
                break missingId;
            }

            id = R.id.circuloPunteado;
            ImageView circuloPunteado = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (circuloPunteado == null) {
                break missingId;
            }

            id = R.id.iconoCampana;
            ImageView iconoCampana = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (iconoCampana == null) {
                break missingId;
            }

            id = R.id.listaSismos;
            LinearLayout listaSismos = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (listaSismos == null) {
                break missingId;
            }

            id = R.id.notaActivar;
            TextView notaActivar = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (notaActivar == null) {
                break missingId;
            }

            id = R.id.scrollPrincipal;
            ScrollView scrollPrincipal = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (scrollPrincipal == null) {
                break missingId;
            }

            id = R.id.statHoy;
            TextView statHoy = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statHoy == null) {
                break missingId;
            }

            id = R.id.statSuscritos;
            TextView statSuscritos = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statSuscritos == null) {
                break missingId;
            }

            id = R.id.svCalificar;
            Button svCalificar = (Button) ViewBindings.findChildViewById(rootView, id);
            if (svCalificar == null) {
                break missingId;
            }

            id = R.id.svCiudad;
            Button svCiudad = (Button) ViewBindings.findChildViewById(rootView, id);
            if (svCiudad == null) {
                break missingId;
            }

            id = R.id.svEstadoDetalle;
            TextView svEstadoDetalle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (svEstadoDetalle == null) {
                break missingId;
            }

            id = R.id.svEstadoTitulo;
            TextView svEstadoTitulo = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (svEstadoTitulo == null) {
                break missingId;
            }

            id = R.id.svEstoyBien;
            Button svEstoyBien = (Button) ViewBindings.findChildViewById(rootView, id);
            if (svEstoyBien == null) {
                break missingId;
            }

            id = R.id.svGoogle;
            Button svGoogle = (Button) ViewBindings.findChildViewById(rootView, id);
            if (svGoogle == null) {
                break missingId;
            }

            id = R.id.svGuia;
            Button svGuia = (Button) ViewBindings.findChildViewById(rootView, id);
            if (svGuia == null) {
                break missingId;
            }

            // A Spinner lookup; as with the others, a null result breaks out and a view of another
            // class fails at the cast.
            id = R.id.svMagnitud;
            Spinner svMagnitud = (Spinner) ViewBindings.findChildViewById(rootView, id);
            if (svMagnitud == null) {
                break missingId;
            }

            id = R.id.svPais;
            Spinner svPais = (Spinner) ViewBindings.findChildViewById(rootView, id);
            if (svPais == null) {
                break missingId;
            }

            id = R.id.svProbarSonido;
            Button svProbarSonido = (Button) ViewBindings.findChildViewById(rootView, id);
            if (svProbarSonido == null) {
                break missingId;
            }

            id = R.id.svUltimoDetalle;
            Button svUltimoDetalle = (Button) ViewBindings.findChildViewById(rootView, id);
            if (svUltimoDetalle == null) {
                break missingId;
            }

            id = R.id.svUltimoLugar;
            TextView svUltimoLugar = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (svUltimoLugar == null) {
                break missingId;
            }

            id = R.id.svUltimoMag;
            TextView svUltimoMag = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (svUltimoMag == null) {
                break missingId;
            }

            id = R.id.svUltimoMeta;
            TextView svUltimoMeta = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (svUltimoMeta == null) {
                break missingId;
            }

            id = R.id.svUltimoSenti;
            Button svUltimoSenti = (Button) ViewBindings.findChildViewById(rootView, id);
            if (svUltimoSenti == null) {
                break missingId;
            }

            id = R.id.svUltimoTitulo;
            TextView svUltimoTitulo = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (svUltimoTitulo == null) {
                break missingId;
            }

            id = R.id.textoActivar;
            TextView textoActivar = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textoActivar == null) {
                break missingId;
            }

            id = R.id.tituloSismos;
            TextView tituloSismos = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tituloSismos == null) {
                break missingId;
            }

            id = R.id.txtVersion;
            TextView txtVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (txtVersion == null) {
                break missingId;
            }

            // All twenty-eight lookups succeeded, so no constructor argument is null. rootView is
            // cast to LinearLayout here, which throws if the layout's top element is of another
            // class.
            return new ActivityMainBinding((LinearLayout) rootView, btnActivar, btnDesplegar, circuloPunteado,
                    iconoCampana, listaSismos, notaActivar, scrollPrincipal, statHoy, statSuscritos, svCalificar,
                    svCiudad, svEstadoDetalle, svEstadoTitulo, svEstoyBien, svGoogle, svGuia, svMagnitud, svPais,
                    svProbarSonido, svUltimoDetalle, svUltimoLugar, svUltimoMag, svUltimoMeta, svUltimoSenti,
                    svUltimoTitulo, textoActivar, tituloSismos, txtVersion);
        }
        // getResourceName turns the numeric ID into its package:type/entry name, so the message
        // reads as a name ending in id/ and the entry rather than a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        // Callers get either a complete binding or this exception, never a partly filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
