/*
 * Sits between a DrawerLayout and another DrawerListener, passing the slide and state-change
 * callbacks on unchanged. It also keeps an optional button in step with the start drawer.
 * setButton reads the open state once when called; from then on, onDrawerOpened and onDrawerClosed
 * update the selection before forwarding.
 */
package com.cyvofen.android.ui.controls;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Drawer listener that passes every event on to the given listener and ties a button to the
 * drawer: a click opens or closes the drawer, and the button is selected while the drawer is open.
 */
public class RBPDrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout drawerLayout;
    private final DrawerLayout.DrawerListener listener;
    /**
     * Null until setButton runs, which is why the open and close callbacks check it first.
     */
    private RBPTextView button;

    public RBPDrawerToggle(DrawerLayout drawerLayout, DrawerLayout.DrawerListener listener) {
        this.drawerLayout = drawerLayout;
        this.listener = listener;
    }

    public void setButton(RBPTextView button) {
        this.button = button;
        button.setSelected(drawerLayout.isDrawerOpen(GravityCompat.START));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read at click time, so the button toggles correctly whether the
                // drawer was last moved by a click or by a swipe.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        listener.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (button != null) {
            button.setSelected(true);
        }
        listener.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (button != null) {
            button.setSelected(false);
        }
        listener.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        listener.onDrawerStateChanged(newState);
    }
}
