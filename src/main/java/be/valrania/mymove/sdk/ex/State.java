/*
 * Immutable code and message. The three constructors all end in the two-argument one. Parceling
 * writes the code and then the message, and CREATOR reads them back in that order, so the two must
 * always change together.
 */
package be.valrania.mymove.sdk.ex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of an SDK call: 0 is success; other codes come from the server (1, 2, 3, 703, 901...) or
 * from the client itself (20000-20300, see ServiceApiImpl and the Async tasks). Parcelable so an
 * activity can hand it to another in an Intent.
 */
public class State implements Parcelable {

    private final int errorCode;
    private final String message;

    /**
     * The message is "" when only a code is known.
     */
    public State(int errorCode) {
        this(errorCode, "");
    }

    public State(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Keeps the module code only: the module detail is raw module text, not a message for the user.
     */
    public State(StateModule stateModule) {
        // For example, StateModule(4250, "x") becomes State(4250, "").
        this(stateModule.getCode());
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeString(message);
    }

    public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {

        @Override
        public State createFromParcel(Parcel source) {
            // Reads the int first and then the string. A null message comes back as null.
            return new State(source.readInt(), source.readString());
        }

        @Override
        public State[] newArray(int size) {
            return new State[size];
        }
    };
}
