package moe.obnezo.mangamemo.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.JsonReader;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.BackendServer;
import moe.obnezo.mangamemo.R;
import moe.obnezo.mangamemo.TestData;
import moe.obnezo.mangamemo.ui.NewsDetailsActivity;
import unnamed.News;
import unnamed.PublicationDatabase;

/** News from an update: notified once, opened from the notification. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static String text(NewsDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void updateNotifiesNewNewsOnceAndTapShowsIt() throws Exception {
        File data = folder.newFile("data.json");
        Files.write(data.toPath(), ("{\"publicationsList\":[" + TestData.publicationJson(1, 1, "Alpha", "Pub", 0, 1)
                + "],\"newsList\":[{\"id\":7,\"variant\":1,\"summary\":\"New series\",\"detail\":\"Out in May\",\"source\":\" Press \"}]}")
                .getBytes(StandardCharsets.UTF_8));
        BackendServer server = new BackendServer(data).useAsProxy();
        try {
            NotificationTest.runService(UpdateService.class, new Intent(app, UpdateService.class));
            List<Notification> sent = shadowOf(notificationManager).getAllNotifications();
            assertEquals(1, sent.size());
            assertEquals(app.getString(R.string.news_details_notification_title), sent.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

            Intent tap = shadowOf(sent.get(0).contentIntent).getSavedIntent();
            NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, tap).setup().get();
            assertEquals("New series", text(details, R.id.newsSummary));
            assertEquals("Out in May", text(details, R.id.newsDetail));
            assertEquals("Press", text(details, R.id.newsSource));
            assertEquals(View.VISIBLE, details.findViewById(R.id.newsSourceContainer).getVisibility());

            notificationManager.cancelAll();
            NotificationTest.runService(UpdateService.class, new Intent(app, UpdateService.class));
            assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
        } finally {
            server.stop();
        }
    }

    private static News news(long id, int variant) throws Exception {
        return new News(new JsonReader(new StringReader("{\"id\":" + id + ",\"variant\":" + variant + ",\"summary\":\"s\",\"detail\":\"d\"}")));
    }

    @Test
    public void onlyUnknownNewsOrAHigherVariantIsNew() throws Exception {
        PublicationDatabase database = PublicationDatabase.openWritable(app);
        database.replaceNews(Arrays.asList(news(7, 2), news(8, 5)));
        List<String> newer = new ArrayList<>();
        for (News n : database.getNewerNews(Arrays.asList(news(7, 1), news(7, 2), news(7, 3), news(8, 4), news(9, 1))))
            newer.add(n.getId() + "/" + n.getVariant());
        database.close();
        assertEquals(Arrays.asList("7/3", "9/1"), newer);
    }
}
