/*
 * Describes a keyboard entry in the datasource list that has only a name. It is stored and
 * parcelled like the other TOs as a single string, always passes validate, and throws when asked
 * to produce a Datasource.
 */
package com.milerio.datareader.android.to;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.persistent.ParcelSource;
import com.milerio.android.persistent.PersistentSource;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.android.getblue.R;
import com.milerio.datareader.android.service.DatasourceTO;

public class KeyboardTO extends DatasourceTO {

    /**
     * CREATOR must exist in a class implementing the {@link Parcelable} interface with a public and non-null
     * value for {@link Parcelable#CREATOR}.
     */
    public static final Creator<KeyboardTO> CREATOR = new Creator<KeyboardTO>() {

        /**
         * {@inheritDoc}
         */
        public KeyboardTO createFromParcel(Parcel source) {
            return (KeyboardTO) DatasourceTO.createFromPersistentSource(new ParcelSource(source));
        }

        /**
         * {@inheritDoc}
         */
        public KeyboardTO[] newArray(int size) {
            return new KeyboardTO[size];
        }
    };
    
    private static final String TYPE = "KEYBOARD";

    private String name;

    public KeyboardTO() {
        super();
    }

    /**
     * Picks the localized name from resources: the demo string when the package name ends in
     * .demo, otherwise the full one.
     */
    public KeyboardTO(Context context) {
        super();
        
        if (context.getPackageName().endsWith(".demo")) {
            name = context.getString(R.string.application_keyboard_demo);
        } else {
            name = context.getString(R.string.application_keyboard_full);
        }
    }
    
    /**
     * Creates the TO with the given name.
     * 
     * @param name
     */
    public KeyboardTO(String name) {
        super();

        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object cmp) {

        if (cmp == null || !(cmp instanceof KeyboardTO)) {
            return false;
        }

        boolean res = true;
        KeyboardTO tmp = (KeyboardTO) cmp;

        // Only the name is compared. Unlike the other TOs here, the hexadecimal output flag plays
        // no part.
        res &= super.isEquals(name, tmp.name);

        return res;
    }

    /**
     * {@inheritDoc}
     */
    public Datasource createDatasource(Object service) {
        // Any caller that builds a datasource from this TO gets a RuntimeException, so keyboard
        // entries have to be kept away from createDatasource.
        throw new RuntimeException("Keyboard is a dummy datasource!!!");
    }

    @Override
    protected int getImplementedVersion() {
        return 1;
    }

    @Override
    protected void loadProperties(PersistentSource in, int version) {
        // Reads the single string written by writeProperties, whatever the version.
        this.name = in.readString();
    }

    @Override
    public boolean validate() {
        // Always valid, even when the name is null.
        return true;
    }

    @Override
    protected void writeProperties(PersistentSource out) {
        out.writeString(this.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
