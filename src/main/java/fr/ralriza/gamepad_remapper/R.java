package fr.ralriza.gamepad_remapper;

/**
 * Classe R minimaliste pour la librairie GamepadRemapper.
 * Contient uniquement les ressources utilisées par la librairie.
 */
public final class R {
    private R() {}
    
    public static final class drawable {
        private drawable() {}
        
        public static final int button_a = 0x7f0800b8;
        public static final int button_b = 0x7f0800b9;
        public static final int button_select = 0x7f0800ba;
        public static final int button_start = 0x7f0800bb;
        public static final int button_x = 0x7f0800bc;
        public static final int button_y = 0x7f0800bd;
        public static final int dpad_down = 0x7f0800c5;
        public static final int dpad_left = 0x7f0800c6;
        public static final int dpad_right = 0x7f0800c7;
        public static final int dpad_up = 0x7f0800c8;
        public static final int shoulder_right = 0x7f080199;
        public static final int shoulder_left = 0x7f080198;
        public static final int trigger_right = 0x7f0801a5;
        public static final int trigger_left = 0x7f0801a4;
        public static final int stick_right = 0x7f08019e;
        public static final int stick_left_click = 0x7f08019d;
        public static final int stick_left = 0x7f08019c;

        public static final int stick_right_click = 0x7f08019f;
        public static final int back_arrow = 0x7f080089;
        public static final int no_focus_shown = 0x7f080185;
    }
    
    public static final class id {
        private id() {}
        public static final int remapper_view = 0x7f0a0292;
        public static final int skip_button = 0x7f0a02d3;
        public static final int back_button = 0x7f0a0061;
    }

    public static final class layout {
        private layout() {}
        public static final int remapper_view = 0x7f0d00a9;
    }

    public static final class string {
        private string() {}
        public static final int skip = 0x7f13024a;
        public static final int bind_process_up = 0x7f13002c;
        public static final int bind_process_down = 0x7f130029;
        public static final int bind_process_left = 0x7f13002a;
        public static final int bind_process_right = 0x7f13002b;
        public static final int bind_process_bottom = 0x7f130028;
        public static final int bind_process_waiting_button = 0x7f13002d;
        public static final int bind_process_waiting_joystick = 0x7f13002e;
        public static final int button_dpad = 0x7f130039;
        public static final int button_joystick = 0x7f13003a;
        public static final int button_a = 0x7f130037;
        public static final int button_b = 0x7f130038;
        public static final int button_x = 0x7f13003f;
        public static final int button_y = 0x7f130040;
        public static final int button_select = 0x7f13003b;
        public static final int button_start = 0x7f13003d;
        public static final int button_shoulder = 0x7f13003c;
        public static final int button_trigger = 0x7f13003e;
    }
}
