/*
 * A switch widget that saves to its storage on every value change. It uses the storage given to
 * its last load call, so changes made before any load are not saved.
 */
package cz.dorvezo.forms.widget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.storage.Storage;

public class CallIntegrationWidget extends SwitchWidget {

    private Storage mStorage;

    public CallIntegrationWidget(@Nullable final Json.Dict msg) {
        super(msg);
    }

    @Override
    public void load(@NonNull Storage storage) {
        super.load(storage);
        mStorage = storage;
    }

    @Override
    protected void valueChanged(@NonNull Object newState) {
        super.valueChanged(newState);
        if (mStorage != null) {
            save(mStorage);
        }
    }

}
