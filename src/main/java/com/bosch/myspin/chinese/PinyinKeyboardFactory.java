/*
 * Registers one shared factory with the keyboard register through init(); each createKeyboard call
 * then builds a new PinyinKeyboard sized to the screen width and height it is given.
 */
package com.bosch.myspin.chinese;

import android.content.Context;

import com.bosch.myspin.serversdk.uielements.MySpinKeyboardBaseView;
import com.bosch.myspin.serversdk.uielements.keyboardinterface.KeyboardRegister;

/**
 * Adds the Chinese Pinyin keyboard to the mySPIN car screen's keyboards.
 */
public class PinyinKeyboardFactory implements KeyboardRegister.KeyboardFactory {

    private static final PinyinKeyboardFactory sInstance = new PinyinKeyboardFactory();

    /**
     * The private constructor keeps sInstance as the only instance, so init() always registers the
     * same object.
     */
    private PinyinKeyboardFactory() {}

    public static void init() {
        KeyboardRegister.getInstance().registerKeyboardFactory(sInstance);
    }

    @Override
    public MySpinKeyboardBaseView createKeyboard(Context context, int screenWidth, int screenHeight) {
        return new PinyinKeyboard(context, screenWidth, screenHeight);
    }
}
