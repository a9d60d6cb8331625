/*
 * Backs a quick settings tile that mirrors and toggles the KEY_GLOBAL preference. While the tile
 * is listening, it watches the default preferences and redraws itself on each change to that key.
 * A click writes the inverted value, which other listeners of the same preferences can then act
 * on.
 */
package com.cylador.jrsen;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class EInkTileService extends TileService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The listener is registered only between onStartListening and onStopListening. The first
     * updateTile makes the tile match the stored value as soon as it is shown.
     */
    @Override
    public void onStartListening() {
        super.onStartListening();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(this);
        updateTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onClick() {
        // apply updates the in-memory value at once, so the updateTile that follows already reads
        // the new state.
        updatePreference(!isGlobalEnable());
        updateTile();
    }

    private void updatePreference(final boolean enable) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putBoolean(GeneralPreference.KEY_GLOBAL, enable).apply();
    }

    private void updateTile() {
        // getQsTile can return null, so the tile is redrawn only when one is present. True maps to
        // the enable icon and STATE_ACTIVE; false maps to the disable icon and STATE_INACTIVE.
        Tile tile = getQsTile();
        if (tile != null) {
            boolean isActive = isGlobalEnable();
            Icon newIcon = Icon.createWithResource(this,
                    isActive ? R.drawable.ic_elink_enable : R.drawable.ic_elink_disable);
            int newState = isActive ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE;
            tile.setIcon(newIcon);
            tile.setState(newState);
            tile.updateTile();
        }
    }

    public boolean isGlobalEnable() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getBoolean(GeneralPreference.KEY_GLOBAL, false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (GeneralPreference.KEY_GLOBAL.equals(key)) {
            updateTile();
        }
    }
}
