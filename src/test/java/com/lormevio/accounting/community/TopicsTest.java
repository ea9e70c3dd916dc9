/*
 * Robolectric tests of the community topic screens against the fake server from
 * CommunityTestSupport, plus two layout checks of NineGridlayout. Topic tests seed the server with
 * a topic and a pinned 话题广场 banner whose link opens TopicListActivity, launch to the main screen,
 * and reach the list through the 更多 tab. Likes, follows and posts are then checked on the server.
 * picture writes a small PNG into the app's files directory to use as the album picker's answer,
 * and pictures makes plain ImageViews for the grid tests.
 */
package com.lormevio.accounting.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.FocusTopicActivity;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.PublishCommentActivity;
import com.lormevio.accounting.jz.TopicDetailActivity;
import com.lormevio.accounting.jz.TopicListActivity;
import com.lormevio.accounting.jz.TopicPicActivity;
import com.lormevio.accounting.ui.NineGridlayout;
import com.lormevio.accounting.util.Utility2;

import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Topics: the 更多 tab's pinned link opens the topic list; a topic opens with its posts; like, follow, publish. */
public class TopicsTest extends CommunityTestSupport {

    /** 更多 → the server's pinned row (a jz:// link) → the topic list. */
    private TopicListActivity openTopicList(MainActivity main) {
        clickMoreRow(main, "话题广场");
        return startNext(TopicListActivity.class);
    }

    private static String picture() {
        // The same file is overwritten on each call, and an IOException fails the test as an
        // AssertionError.
        File file = new File(app().getFilesDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 bitmap compressed as PNG at quality 100 gives a real image file for the
            // publish screen.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return file.getPath();
    }

    private static List<ImageView> pictures(Activity activity, int count) {
        List<ImageView> views = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            views.add(new ImageView(activity));
        }
        return views;
    }

    private static RecyclerView topicRows(TopicListActivity list) {
        return (RecyclerView) list.findViewById(R.id.topic_list);
    }

    @Test
    public void topicListDetailLikeFollowAndPublish() {
        String topicId = server.addTopic("晒晒年终奖", "说说你的年终奖花在哪", null);
        // The banner's link is the jump URI for TopicListActivity, so tapping the 话题广场 row opens
        // the topic list.
        server.addPinnedBanner("话题广场", Utility2.buildJumpUri(TopicListActivity.class, null).toString());
        MainActivity main = launchToMain();
        String userId = loginAs(main, "13800000026", "pass1234");
        TopicListActivity list = openTopicList(main);

        View row = rowWith(topicRows(list), "晒晒年终奖");
        // Liking from the list row stores a like under the id of the logged-in user, which loginAs
        // returned.
        row.findViewById(R.id.like_layout).performClick();
        idle();
        assertTrue(server.getTopicLikes(topicId).contains(userId));

        row.performClick();
        idle();
        TopicDetailActivity detail = startNext(TopicDetailActivity.class);
        List<String> texts = visibleTexts(detail.getWindow().getDecorView());
        // Before any post, the detail shows the title and 0人参与; the found texts are the failure
        // message.
        assertTrue(texts.toString(), texts.contains("晒晒年终奖") && texts.contains("0人参与"));
        click(detail, R.id.fab);
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        // The followed topic must appear in the follow list, which is opened by its link.
        FocusTopicActivity focus = openByLink(FocusTopicActivity.class, null);
        rowWith((RecyclerView) focus.findViewById(R.id.paging_rv_topic), "晒晒年终奖");

        click(detail, R.id.tv_publish);
        PublishCommentActivity publish = startNext(PublishCommentActivity.class);
        ((EditText) publish.findViewById(R.id.comment)).setText("买了一台相机");
        // a picture from the album: the add cell, 从相册选择, the picker's answer
        holderAt((RecyclerView) publish.findViewById(R.id.img_list), 0).itemView.performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        idle();
        // The album choice starts the image selector for result, and its answer is faked with a
        // selector_results list holding one picture path.
        Intent pick = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals(ImagesSelectorActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(publish).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selector_results", new ArrayList<>(Collections.singletonList(picture()))));
        RecyclerView pictures = (RecyclerView) publish.findViewById(R.id.img_list);
        // Tapping the added picture opens the viewer, whose hint shows picture 1 of 1.
        holderAt(pictures, 0).itemView.findViewById(R.id.image).performClick();
        idle();
        assertEquals("1/1", ((TextView) startNext(TopicPicActivity.class).findViewById(R.id.hint)).getText().toString());
        click(publish, R.id.publish);
        assertTrue(publish.isFinishing());
        // The post reaches the server with one image. The refresh after publishing lists it in the
        // detail screen that is still open, and the count there becomes 1人参与.
        assertEquals(1, server.getLatestPostImages(topicId).size());
        // the published post is stored and, on the refresh the publish posts, listed under the topic
        assertEquals(1, server.getTopicPostCount(topicId));
        RecyclerView posts = (RecyclerView) detail.findViewById(R.id.rv_list);
        assertTrue(visibleTexts(holderAt(posts, 0).itemView).contains("买了一台相机"));
        assertTrue(visibleTexts(detail.findViewById(R.id.tv_part_num)).contains("1人参与"));
    }

    /** Not logged in, like asks for login; logged in, an empty post is refused and a long one cut to 1000 characters. */
    @Test
    public void likeNeedsLoginAndEmptyPostIsRefused() {
        String topicId = server.addTopic("省钱妙招", "分享你的省钱方法", null);
        server.addPinnedBanner("话题广场", Utility2.buildJumpUri(TopicListActivity.class, null).toString());
        MainActivity main = launchToMain();
        TopicListActivity list = openTopicList(main);
        rowWith(topicRows(list), "省钱妙招").findViewById(R.id.like_layout).performClick();
        idle();
        // Without a login, the like opens the login screen and stores no like.
        startNext(LoginsActivity.class);
        assertTrue(server.getTopicLikes(topicId).isEmpty());

        loginAs(main, "13800000027", "pass1234");
        rowWith(topicRows(list), "省钱妙招").findViewById(R.id.comment_layout).performClick();
        idle();
        PublishCommentActivity publish = startNext(PublishCommentActivity.class);
        ((EditText) publish.findViewById(R.id.comment)).setText("   ");
        // Text of only spaces counts as empty: it is refused with a toast, the screen stays open
        // and no post is stored.
        click(publish, R.id.publish);
        assertEquals("说点什么吧～", ShadowToast.getTextOfLatestToast());
        assertTrue(!publish.isFinishing());
        assertEquals(0, server.getTopicPostCount(topicId));
        // more than 1000 characters are cut back to 1000
        EditText comment = (EditText) publish.findViewById(R.id.comment);
        // 1001 copies of 省, built by replacing the NUL characters of a new 1001-character array.
        // Setting the text cuts it to 1000 and shows the limit toast.
        comment.setText(new String(new char[1001]).replace('\0', '省'));
        assertEquals("不能超过1000字哦~", ShadowToast.getTextOfLatestToast());
        assertEquals(1000, comment.length());
    }

    /** A picture grid given new pictures (a reused row) holds and lays out the new ones only. */
    @Test
    public void pictureGridTakesNewPictures() {
        MainActivity main = launchToMain();
        // Built with the two-argument constructor used for inflated views. setImagesData is called
        // twice, as for a reused row, and only the second list's three views must remain, each
        // laid out with a width.
        NineGridlayout grid = new NineGridlayout(main, null);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(grid);
        grid.setImagesData(pictures(main, 2));
        List<ImageView> second = pictures(main, 3);
        grid.setImagesData(second);

        assertEquals(3, grid.getChildCount());
        for (ImageView picture : second) {
            assertTrue(picture.getWidth() > 0);
        }
    }

    /** A picture grid built from code shows its pictures at a real size. */
    @Test
    public void pictureGridFromCodeShowsPictures() {
        MainActivity main = launchToMain();
        // The one-argument constructor, used when the grid is created in code, must also lay out
        // its picture with a width.
        NineGridlayout grid = new NineGridlayout(main);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(grid);
        List<ImageView> pictures = pictures(main, 1);
        grid.setImagesData(pictures);

        assertTrue(pictures.get(0).getWidth() > 0);
    }
}
