package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class InputConfirmListener implements DialogInterface.OnClickListener {

    private final OpenVPNClient vpnClient;
    private final String input;
    private final EditText inputField;

    public InputConfirmListener(OpenVPNClient vpnClient, String input, EditText inputField) {
        this.vpnClient = vpnClient;
        this.input = input;
        this.inputField = inputField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button saves. The field is read at click time,
        // and other buttons close without saving.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                vpnClient.saveInput(input, inputField.getText().toString());
                break;
        }
    }
}
