package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class InputSubmitListener implements DialogInterface.OnClickListener {

    private final OpenVPNClient vpnClient;
    private final String input;
    private final EditText inputField;

    public InputSubmitListener(OpenVPNClient vpnClient, String input, EditText inputField) {
        this.vpnClient = vpnClient;
        this.input = input;
        this.inputField = inputField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button applies the input. The field is read at
        // click time, and other buttons do nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                vpnClient.applyInput(input, inputField.getText().toString());
                break;
        }
    }
}
