package net.telvira.pojavlaunch.warriors;

import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageButton;

import net.fenvetia.redewarriors.R;

/**
 * Utilitário para ligar um ícone de "olho" a um EditText de senha.
 * Ao alternar, define o TransformationMethod e o InputType correspondentes
 * e diferencia visualmente a proteção (bullets vs texto).
 */
public final class PasswordToggle {
	private PasswordToggle() {}

	/**
	 * Liga o toggle entre mostrar e ocultar a senha.
	 * @param editText campo de entrada
	 * @param toggle  botão visual (olho)
	 */
	public static void attach(final EditText editText, final ImageButton toggle) {
		if (editText == null || toggle == null) return;
		// Estado inicial: oculto (bullets).
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		toggle.setImageResource(R.drawable.ic_eye_open);
		final Typeface preservedTypeface = editText.getTypeface();
		toggle.setOnClickListener(v -> {
			boolean isHidden = editText.getTransformationMethod() instanceof PasswordTransformationMethod;
			if (isHidden) {
				// Mostrar
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				editText.setTransformationMethod(null); // texto real
				toggle.setImageResource(R.drawable.ic_eye_closed);
			} else {
				// Ocultar
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				toggle.setImageResource(R.drawable.ic_eye_open);
			}
			if (preservedTypeface != null) {
				editText.setTypeface(preservedTypeface);
			}
			editText.setSelection(editText.getText().length());
		});
	}
}
