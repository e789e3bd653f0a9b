// Stand-in for the Bosch mySPIN server SDK's com.bosch.myspin.serversdk.uielements.keyboardinterface.KeyboardRegister: the
// keyboards an app adds for the car screen; the language button moves to the next one.
package com.bosch.myspin.serversdk.uielements.keyboardinterface;

import android.content.Context;
import android.widget.EditText;

import com.bosch.myspin.serversdk.uielements.MySpinKeyboardBaseView;

import java.util.ArrayList;
import java.util.List;

public final class KeyboardRegister {

    public interface KeyboardFactory {
        MySpinKeyboardBaseView createKeyboard(Context context, int screenWidth, int screenHeight);
    }

    private static final KeyboardRegister sInstance = new KeyboardRegister();

    private final List<KeyboardFactory> mFactories = new ArrayList<>();
    private int mCurrent;

    private KeyboardRegister() {}

    public static KeyboardRegister getInstance() {
        return sInstance;
    }

    public synchronized void registerKeyboardFactory(KeyboardFactory factory) {
        if (!mFactories.contains(factory)) {
            mFactories.add(factory);
        }
    }

    public synchronized void onLanguageButtonClick() {
        if (!mFactories.isEmpty()) {
            mCurrent = (mCurrent + 1) % mFactories.size();
        }
    }

    /**
     * The car screen asks for the current language's keyboard when a text field takes focus; the
     * keyboard edits that field and is shown. Null when no keyboard is registered.
     */
    public synchronized MySpinKeyboardBaseView showKeyboard(EditText editText, int screenWidth, int screenHeight) {
        if (mFactories.isEmpty()) {
            return null;
        }
        MySpinKeyboardBaseView keyboard = mFactories.get(mCurrent).createKeyboard(editText.getContext(), screenWidth, screenHeight);
        keyboard.setEditText(editText);
        keyboard.show();
        return keyboard;
    }
}
