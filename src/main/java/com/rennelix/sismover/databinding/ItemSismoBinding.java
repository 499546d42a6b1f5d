/*
 * Gives typed access to the three TextViews of the item_sismo layout: badgeMag, txtDetalle and
 * txtLugar. inflate builds the layout and passes its root to bind. bind looks up each ID in that
 * order and constructs the binding only when all three are present, so its fields are never null.
 * A missing ID ends in a NullPointerException naming the first one not found.
 */
package com.rennelix.sismover.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rennelix.sismover.R;

public final class ItemSismoBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView badgeMag;

    @NonNull
    public final TextView txtDetalle;

    @NonNull
    public final TextView txtLugar;

    private ItemSismoBinding(@NonNull LinearLayout rootView, @NonNull TextView badgeMag,
            @NonNull TextView txtDetalle, @NonNull TextView txtLugar) {
        this.rootView = rootView;
        this.badgeMag = badgeMag;
        this.txtDetalle = txtDetalle;
        this.txtLugar = txtLugar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSismoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSismoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent only supplies layout parameters here. Adding the view to it happens next, so
        // bind receives the item root and not the parent.
        View root = inflater.inflate(R.layout.item_sismo, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSismoBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // id is updated before each lookup, so a break leaves it naming the missing view.
            id = R.id.badgeMag;
            TextView badgeMag = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (badgeMag == null) {
                break missingId;
            }

            id = R.id.txtDetalle;
            TextView txtDetalle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (txtDetalle == null) {
                break missingId;
            }

            id = R.id.txtLugar;
            TextView txtLugar = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (txtLugar == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so an item layout with a different top element
            // fails here.
            return new ItemSismoBinding((LinearLayout) rootView, badgeMag, txtDetalle, txtLugar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
