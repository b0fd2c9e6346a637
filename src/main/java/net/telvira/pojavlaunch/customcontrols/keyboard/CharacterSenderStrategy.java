package net.telvira.pojavlaunch.customcontrols.keyboard;

/** Where the game screen's keyboard input goes. */
public interface CharacterSenderStrategy {
    void sendBackspace();

    void sendEnter();

    void sendChar(char c);
}
