package ca.syviro.elementrouterconfig.surfmediatv;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the Robolectric host as a user does: the launcher screen signs in with the
 * demo account (or -Duser= -Dpass=) against the stand-in service, and the guide's title and rows
 * are printed, or the sign-in screen's error. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ConfigureActivity screen = StandIn.signIn(System.getProperty("user", "demo"), System.getProperty("pass", "demo"), false);
        Intent guide = StandIn.started();
        if (guide == null) {
            System.out.println("Sign-in screen: " + ((TextView) screen.findViewById(R.id.error)).getText());
            return;
        }
        MainChannelList main = Robolectric.buildActivity(MainChannelList.class, guide).setup().get();
        System.out.println(main.getSupportActionBar().getTitle());
        ListView list = (ListView) main.findViewById(R.id.mainlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println(StandIn.row(list, i));
    }
}
