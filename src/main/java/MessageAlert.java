/*
 * Static helper that shows the how-to-play rules text in an alert titled How to play, which stays
 * up until dismissed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public final class MessageAlert {
    private static String message = Strings.get(33);

    private MessageAlert() {
    }

    public static void showAlert(Display display) {
        Alert msgbox = new Alert(Strings.get(4));

        msgbox.setTimeout(Alert.FOREVER);
        msgbox.setString(message);
        display.setCurrent(msgbox);
    }
}
