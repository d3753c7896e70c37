/*
 * An activity whose onCreate only defers to the base class, next to a static registration entry
 * point that takes a Context.
 */
package info.selmevia.autotask;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class RegisterFingerprintActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static void registerFingerPrint(Context ctx){
    }
}
