/*
 * Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: the lookup that
 * the generated binding classes use.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

public final class ViewBindings {
    private ViewBindings() {}

    /** Finds the view with this id among the descendants of rootView, not rootView itself. */
    @Nullable
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup grupo = (ViewGroup) rootView;
        for (int i = 0; i < grupo.getChildCount(); i++) {
            T encontrada = grupo.getChildAt(i).findViewById(id);
            if (encontrada != null) {
                return encontrada;
            }
        }
        return null;
    }
}
