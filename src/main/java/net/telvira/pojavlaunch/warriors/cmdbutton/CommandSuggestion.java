package net.telvira.pojavlaunch.warriors.cmdbutton;

/** A server command offered by the command button, without its slash. */
public class CommandSuggestion {
    public String command;
    public String description;
}
