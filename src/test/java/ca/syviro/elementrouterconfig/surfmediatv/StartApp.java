package ca.syviro.elementrouterconfig.surfmediatv;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the Robolectric host as a user does: the launcher screen signs in with the
 * demo account against the stand-in service, and the guide's title and rows are printed.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainChannelList main = StandIn.guide(System.getProperty("user", "demo"), System.getProperty("pass", "demo"), false);
        System.out.println(main.getSupportActionBar().getTitle());
        ListView list = (ListView) main.findViewById(R.id.mainlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println(StandIn.row(list, i));
    }
}
