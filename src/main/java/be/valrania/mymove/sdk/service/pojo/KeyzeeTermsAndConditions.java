/*
 * Holds a terms version that can travel both as a Serializable, inside KeyzeeUser, and as a
 * Parcelable between Android components. On the Parcel path, the three fields are written and read
 * in the same order.
 */
package be.valrania.mymove.sdk.service.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Terms and conditions: the id the user accepts and the HTML text shown to him.
 */
public final class KeyzeeTermsAndConditions implements Serializable, Parcelable {

    private static final long serialVersionUID = -3365178441032545213L;

    private Long id;
    private String termsAndConditions;
    private String versionNumber;

    public KeyzeeTermsAndConditions(Long id, String termsAndConditions, String versionNumber) {
        this.id = id;
        this.termsAndConditions = termsAndConditions;
        this.versionNumber = versionNumber;
    }

    public Long getId() {
        return id;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Long goes through writeValue, so a null id is written and read back as null;
        // writeString likewise carries a null string.
        dest.writeValue(id);
        dest.writeString(termsAndConditions);
        dest.writeString(versionNumber);
    }

    public static final Parcelable.Creator<KeyzeeTermsAndConditions> CREATOR = new Parcelable.Creator<KeyzeeTermsAndConditions>() {
        @Override
        public KeyzeeTermsAndConditions createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the id, the terms text and the
            // version are read in the order writeToParcel wrote them.
            return new KeyzeeTermsAndConditions((Long) source.readValue(Long.class.getClassLoader()),
                    source.readString(), source.readString());
        }

        @Override
        public KeyzeeTermsAndConditions[] newArray(int size) {
            return new KeyzeeTermsAndConditions[size];
        }
    };
}
