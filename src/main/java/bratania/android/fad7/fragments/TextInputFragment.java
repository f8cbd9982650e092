package bratania.android.fad7.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.applock.bloquearaplicaciones.R;

import bratania.android.fad7.FragmentBase;
import bratania.android.fad7.utils.Views;

/**
 * A {@link FragmentBase} dialog that asks for a text. When a button is pressed, the typed text is
 * kept in the arguments before the message is sent, so the receiver reads it with
 * {@code from.getInputText(0)}.
 */
public class TextInputFragment extends FragmentBase {

    /**
     * Class name, used as prefix for the arguments' keys.
     */
    private static final String CLASS_NAME = TextInputFragment.class.getName();

    /**
     * Integer. The input type of the text field.
     */
    private static final String EXTRA_INPUT_TYPE = CLASS_NAME + ".INPUT_TYPE";

    /**
     * {@code CharSequence}. The text the field starts with.
     */
    private static final String EXTRA_TEXT = CLASS_NAME + ".TEXT";

    private EditText editText;

    /**
     * Creates the dialog with an "OK" button, the confirming one; callers add the rest.
     */
    public TextInputFragment() {
        // Runs after FragmentBase() has created the arguments. When the framework recreates the
        // fragment, the saved arguments replace these.
        setPositiveButton(android.R.string.ok);
    }// constructor

    /**
     * Sets the input type of the text field.
     *
     * @param inputType a combination of {@link InputType} values.
     * @return this object.
     */
    public TextInputFragment setInputType(int inputType) {
        getArguments().putInt(EXTRA_INPUT_TYPE, inputType);
        return this;
    }// setInputType()

    /**
     * Sets the text the field starts with.
     *
     * @param text the text.
     * @return this object.
     */
    public TextInputFragment setText(CharSequence text) {
        getArguments().putCharSequence(EXTRA_TEXT, text);
        return this;
    }// setText()

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because FragmentBase builds the dialog with AlertDialog.Builder. Title,
        // message and buttons are already set.
        final AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        final View view = LayoutInflater.from(dialog.getContext())
                .inflate(R.layout.fad7_f5f48ccd__fragment__text_input, null);
        editText = Views.findView(view, R.id.fad7_f5f48ccd__fragment__text_input__text);
        // Defaults to plain text when no input type is set.
        editText.setInputType(getArguments().getInt(EXTRA_INPUT_TYPE, InputType.TYPE_CLASS_TEXT));
        // A restored dialog keeps what the user typed.
        if (savedInstanceState == null)
            editText.setText(getArguments().getCharSequence(EXTRA_TEXT));
        dialog.setView(view);
        return dialog;
    }// onCreateDialog()

    @Override
    protected void onButtonClick(int what) {
        // Stored before super sends the message, so receivers can read it with getInputText(0).
        // toString() keeps a plain string, and a new press replaces the previous text.
        getArguments().putCharSequenceArray(EXTRA_INPUT_TEXTS,
                new CharSequence[]{editText.getText().toString()});
        super.onButtonClick(what);
    }// onButtonClick()

}
