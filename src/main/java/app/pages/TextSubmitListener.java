package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.control.Gateway;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * OK of the dialog that edits a parameter value on the lamp page. Text parameters (kind 4) take
 * the text as it is; numeric ones must be a number within the parameter's minimum and maximum,
 * otherwise the value is refused and the allowed range is shown.
 */
public final class TextSubmitListener implements DialogInterface.OnClickListener {
    public final LampPage page;
    public final EditText editText;
    public final Gateway parameter;

    public TextSubmitListener(LampPage page, EditText editText, Gateway parameter) {
        this.page = page;
        this.editText = editText;
        this.parameter = parameter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String text = editText.getText().toString().trim();
        if (parameter.getInputType() != 4) {
            double value = Gateway.parseDouble(text, Double.NaN);
            double min = Gateway.parseDouble(parameter.minValue, Double.NEGATIVE_INFINITY);
            double max = Gateway.parseDouble(parameter.maxValue, Double.POSITIVE_INFINITY);
            if (Double.isNaN(value) || value < min || value > max) {
                UiUtils.dialogShown = false;
                UiUtils.showAlert(Casa.instance, "parameterRange",
                        UiUtils.formatString(Casa.instance, R.string.lamp_parameters_fromToRange, parameter.minValue, parameter.maxValue),
                        R.string.btn_ok, null, -1, null);
                return;
            }
        }
        page.applyParameterValue(parameter, text);
    }
}
