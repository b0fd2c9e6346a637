/*
 * Forwards keyboard input to the game through CallbackBridge and drops every event while
 * MainActivity.appDialogActive is set; backspace is sent as a keycode press followed by a release,
 * enter as one key press, and other text as char events with zero modifiers.
 */
package net.telvira.pojavlaunch.customcontrols.keyboard;

import net.telvira.pojavlaunch.MainActivity;

import org.lwjgl.glfw.CallbackBridge;

/**
 * Sends text to the game via CallbackBridge.sendChar, sendKeycode and sendKeyPress.
 */
public class LwjglCharSender implements CharacterSenderStrategy {
    private static boolean blocked() { return MainActivity.appDialogActive; }
    @Override
    public void sendBackspace() {
        if (blocked()) return;
        int key = 259; // GLFW_KEY_BACKSPACE
        CallbackBridge.sendKeycode(key, '\b', 0, 0, true);
        CallbackBridge.sendKeycode(key, '\b', 0, 0, false);
    }
    
    @Override
    public void sendEnter() {
        if (blocked()) return;
        int key = 257; // GLFW_KEY_ENTER
        CallbackBridge.sendKeyPress(key);
    }
    
    @Override
    public void sendChar(char c) {
        if (blocked()) return;
        CallbackBridge.sendChar(c, 0);
    }
}
