/*
 * Wraps the sv_dialog_ciudad layout, whose root is a ScrollView, with typed references to its
 * seven named views. These are the svCiudadAtencion and svCiudadGuardar buttons, the
 * svCiudadConsent CheckBox, the svCiudadLista Spinner and three TextViews. Callers obtain it
 * through inflate or bind; bind checks each ID in declaration order and calls the private
 * constructor only after all seven are found. A missing view raises a NullPointerException
 * carrying its resource name, and a view of the wrong class raises ClassCastException at its cast.
 */
package com.rennelix.sismover.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennelix.sismover.R;

public final class SvDialogCiudadBinding implements ViewBinding {
    /**
     * Typed as ScrollView, unlike the LinearLayout roots of the other bindings. bind's final cast
     * and getRoot's return type must match this field.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button svCiudadAtencion;

    @NonNull
    public final CheckBox svCiudadConsent;

    @NonNull
    public final Button svCiudadGuardar;

    @NonNull
    public final Spinner svCiudadLista;

    @NonNull
    public final TextView svCiudadMsg;

    @NonNull
    public final TextView svCiudadPrivacidad;

    @NonNull
    public final TextView svCiudadTexto;

    /**
     * Private, so the only way to get an instance is through bind's checks. The constructor
     * assigns references and validates nothing.
     */
    private SvDialogCiudadBinding(@NonNull ScrollView rootView, @NonNull Button svCiudadAtencion,
            @NonNull CheckBox svCiudadConsent, @NonNull Button svCiudadGuardar, @NonNull Spinner svCiudadLista,
            @NonNull TextView svCiudadMsg, @NonNull TextView svCiudadPrivacidad, @NonNull TextView svCiudadTexto) {
        this.rootView = rootView;
        this.svCiudadAtencion = svCiudadAtencion;
        this.svCiudadConsent = svCiudadConsent;
        this.svCiudadGuardar = svCiudadGuardar;
        this.svCiudadLista = svCiudadLista;
        this.svCiudadMsg = svCiudadMsg;
        this.svCiudadPrivacidad = svCiudadPrivacidad;
        this.svCiudadTexto = svCiudadTexto;
    }

    /**
     * Covariant override: callers get the ScrollView type directly, with no cast from View.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates detached, with no parent, so the caller decides where the content goes.
     */
    @NonNull
    public static SvDialogCiudadBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SvDialogCiudadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attach is always false in this call. When attachToParent is requested, the view is added
        // to parent afterwards, so bind receives the ScrollView itself.
        View root = inflater.inflate(R.layout.sv_dialog_ciudad, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SvDialogCiudadBinding bind(@NonNull View rootView) {
        // Holds the ID under lookup; after a break it is the one reported in the exception
        // message.
        int id;
        missingId: {
            id = R.id.svCiudadAtencion;
            Button svCiudadAtencion = (Button) ViewBindings.findChildViewById(rootView, id);
            if (svCiudadAtencion == null) {
                break missingId;
            }

            id = R.id.svCiudadConsent;
            // The CheckBox is required like every other view here. A missing or differently typed
            // svCiudadConsent stops binding just as a missing TextView would.
            CheckBox svCiudadConsent = (CheckBox) ViewBindings.findChildViewById(rootView, id);
            if (svCiudadConsent == null) {
                break missingId;
            }

            id = R.id.svCiudadGuardar;
            Button svCiudadGuardar = (Button) ViewBindings.findChildViewById(rootView, id);
            if (svCiudadGuardar == null) {
                break missingId;
            }

            id = R.id.svCiudadLista;
            // The Spinner lookup; if the view under this ID is not a Spinner, the cast throws
            // before any null check.
            Spinner svCiudadLista = (Spinner) ViewBindings.findChildViewById(rootView, id);
            if (svCiudadLista == null) {
                break missingId;
            }

            id = R.id.svCiudadMsg;
            TextView svCiudadMsg = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (svCiudadMsg == null) {
                break missingId;
            }

            id = R.id.svCiudadPrivacidad;
            TextView svCiudadPrivacidad = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (svCiudadPrivacidad == null) {
                break missingId;
            }

            id = R.id.svCiudadTexto;
            TextView svCiudadTexto = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (svCiudadTexto == null) {
                break missingId;
            }

            // Reached only when all seven lookups succeeded. The ScrollView cast fails if the
            // layout's top element changes type.
            return new SvDialogCiudadBinding((ScrollView) rootView, svCiudadAtencion, svCiudadConsent,
                    svCiudadGuardar, svCiudadLista, svCiudadMsg, svCiudadPrivacidad, svCiudadTexto);
        }
        // Builds the message from the resource entry name of the first missing ID in lookup order.
        // For example, if both svCiudadMsg and svCiudadTexto are absent, svCiudadMsg is named.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
