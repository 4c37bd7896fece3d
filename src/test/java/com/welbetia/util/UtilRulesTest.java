package com.welbetia.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilRulesTest {

    @Test
    public void highlightMarksTheRequestedOccurrenceAndEscapes() {
        assertEquals("a &lt; <b>B</b>c b", StringUtils.highlight("b", "a < Bc b", 0));
        assertEquals("a &lt; Bc <b>b</b>", StringUtils.highlight("b", "a < Bc b", 1));
        assertEquals("a &lt; Bc b", StringUtils.highlight("b", "a < Bc b", 2));
    }

    @Test
    public void numbersAreFormattedAndOtherTextKept() {
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        assertEquals("12,345", StringUtils.formatNumber("12345", format));
        assertEquals("0", StringUtils.formatNumber(" ", format));
        assertEquals("n/a", StringUtils.formatNumber("n/a", format));
    }

    @Test
    public void sanitizeDropsControlCharactersButKeepsNewLines() {
        assertEquals("a\nb", StringUtils.sanitize(" a\u0007\nb\t "));
        assertEquals("", StringUtils.trimForSend(null));
    }

    @Test
    public void failedCheckFinishesTheActivityAndReportsTrue() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertFalse(UiUtils.checkFailed(activity, true, "fine"));
        assertFalse(activity.isFinishing());
        assertTrue(UiUtils.checkFailed(activity, false, "missing extra"));
        assertTrue(activity.isFinishing());
        assertTrue(UiUtils.checkFails(false, "no activity needed"));
    }

    @Test
    public void permissionResultsAreGrantedOnlyWhenAllAre() {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        assertTrue(PermissionUtils.allGranted(new int[] {granted, granted}));
        assertFalse(PermissionUtils.allGranted(new int[] {granted, denied}));
        assertFalse(PermissionUtils.allGranted(new int[0]));
        assertEquals("[a=granted, b=denied]", PermissionUtils.describe(new String[] {"a", "b"}, new int[] {granted}));
    }

    @Test
    public void fileTypesFollowTheExtension() {
        assertEquals("jpg", FileUtils.getExtension("/x/y.z/Photo.JPG"));
        assertEquals("", FileUtils.getExtension("/x/y.z/README"));
        assertTrue(FileUtils.isImagePath("/a/b.png"));
        assertFalse(FileUtils.isImagePath("/a/b.pdf"));
        assertTrue(FileUtils.isLimitedFileType("anim.gif"));
        assertEquals(com.zennonix.app.R.drawable.filetype_music, FileUtils.getFileIcon("song.mp3"));
    }

    @Test
    public void thumbnailIsTheSmallestCoveringOneElseTheLargest() throws Exception {
        JSONArray thumbs = new JSONArray()
                .put(new JSONObject().put("url", "s").put("width", 50).put("height", 50))
                .put(new JSONObject().put("url", "m").put("width", 120).put("height", 120))
                .put(new JSONObject().put("url", "l").put("width", 400).put("height", 300));
        assertEquals("m", ThumbnailUtil.selectThumbnail(thumbs, 100, 100));
        assertEquals("l", ThumbnailUtil.selectThumbnail(thumbs, 1000, 1000));
        assertNull(ThumbnailUtil.selectThumbnail(new JSONArray(), 1, 1));
    }

    @Test
    public void visibilityGroupShowsOnlyTheGivenViews() {
        View a = new View(RuntimeEnvironment.getApplication());
        View b = new View(RuntimeEnvironment.getApplication());
        View c = new View(RuntimeEnvironment.getApplication());
        VisibilityUtils.VisibilityGroup group = new VisibilityUtils.VisibilityGroup();
        group.setViews(Arrays.asList(a, b, c));
        group.showOnly(b, c);
        assertEquals(View.GONE, a.getVisibility());
        assertEquals(View.VISIBLE, b.getVisibility());
        group.showOnly(a);
        assertEquals(View.VISIBLE, a.getVisibility());
        assertEquals(View.GONE, c.getVisibility());
    }

    @Test
    public void observableValueTellsObserversOnlyOfChanges() {
        ObservableValue<String> value = new ObservableValue<>("a");
        final int[] told = {0};
        value.addListener(new com.welbetia.async.ChangeListener() {
            @Override
            public void onChange() {
                told[0]++;
            }
        });
        value.set("a");
        value.set("b");
        value.set(null);
        value.set(null);
        assertEquals(2, told[0]);
        value.dispose();
        value.set("c");
        assertEquals(2, told[0]);
        assertEquals("c", value.get());
    }
    @Test
    public void prefixFilterNeedsEveryTypedWordToStartAWord() {
        assertTrue(PrefixFilter.create("").matches("anyone"));
        assertTrue(PrefixFilter.create("jo sm").matches("John Smith"));
        assertFalse(PrefixFilter.create("jo sm").matches("John Brown"));
        assertFalse(PrefixFilter.of("ohn").matches("John"));
    }

    @Test
    public void adListTellsOfAddsAndRemovesOnlyWhenItChanges() {
        AdList<String> list = new AdList<>();
        final int[] told = {0};
        list.addListener(new com.welbetia.async.ChangeListener() {
            @Override
            public void onChange() {
                told[0]++;
            }
        });
        list.add("a");
        list.add("a");
        list.remove("b");
        list.remove("a");
        list.clear();
        assertEquals(2, told[0]);
    }

    @Test
    public void countryPositionsAndCodesRoundTrip() {
        int position = CountryUtils.getCountryPosition("ca");
        assertEquals("CA", CountryUtils.getCountryCode(position));
        assertEquals(0, CountryUtils.getCountryPosition("??"));
        assertEquals("", CountryUtils.getCountryCode(-1));
    }

    @Test
    public void postKeysJoinChannelAndPostWithASpace() {
        String key = ChannelUtils.buildPostKey("bbmpim://channel/C1", "42");
        assertEquals("42", ChannelUtils.getPostId(key));
    }
    @Test
    public void remoteConfigDefaultsAreReadAsText() throws Exception {
        java.util.Map<String, Object> defaults = ConfigDefaultsParser.parse(RuntimeEnvironment.getApplication());
        assertEquals("1800", defaults.get("firebase_cache_expiry_time"));
        assertEquals("false", defaults.get("enable_xiaomi_notification_splash"));
        assertEquals("", defaults.get("xiaomi_notification_help_url"));
    }

    @Test
    public void partnerAppChecksAndInvokeLinks() {
        assertTrue(AlertUtils.isValidRegId(" 12 "));
        assertFalse(AlertUtils.isValidRegId("0"));
        assertFalse(AlertUtils.isValidPartnerId("bad id"));
        assertEquals("", AlertUtils.sanitize(null));
        assertEquals("https://p.example/x?senderId=1&receiverId=2&token=t",
                AlertUtils.buildInvokeUri("https://p.example/x", "1", "2", "t"));
        assertEquals("https://p.example/a%20b", AlertUtils.expandUrl("https://p.example/{data}", "a b"));
    }
    @Test
    public void secureStorageKeepsValuesEncryptedAndReadsThemBack() {
        com.welbetia.util.security.SecureStorageProvider storage =
                new com.welbetia.util.security.SecureStorageProvider(RuntimeEnvironment.getApplication());
        String encrypted = storage.encrypt("secret");
        assertFalse(encrypted.contains("secret"));
        storage.write("k", encrypted);
        assertEquals("secret", storage.read("k"));
        storage.write("plain", "not encrypted");
        assertNull(storage.read("plain"));
        assertNull(storage.read("missing"));
    }
}
