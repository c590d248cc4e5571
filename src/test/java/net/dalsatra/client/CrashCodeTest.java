/*
 * Tells the engine to exit with code 3. The status line must then give the code and the path of
 * log.txt, and the activity must stay open.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class CrashCodeTest {

    @Test
    public void aClientThatStopsWithACodeSaysSoOnTheStatusLine() throws Exception {
        Client client = new Client();
        client.say("exit 3\n");
        TextView status = (TextView) Phone.field(client.activity, "status");
        // The expected text is built from the root the client was started with, so the path
        // matches whatever Phone.root() returned.
        assertEquals("The client stopped (code: 3). Details: " + new File(client.root, "log.txt"), status.getText().toString());
        assertFalse(client.activity.isFinishing());
    }
}
