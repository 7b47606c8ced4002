/*
 * Exercises PlatformSdk from end to end: settings read from manifest meta-data, guest login and
 * logout, parked results, purchases, role reports per channel, links, mail, user codes, notices,
 * attribution events and achievements. Most calls answer a numbered Lua callback through the
 * engine, so tests compare whole answer lines or the fields from lastLuaAnswer, while attribution
 * calls are checked as strings in the AppsFlyer event list. Several tests change meta-data in
 * place to switch the channel or notice URL, and login state carries into later calls within a
 * test, such as the user centre toast after a login.
 */
package com.obsalia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.th.siamgame.ggplay.rcc.GameTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

public class PlatformSdkTest extends GameTestBase {
    /**
     * The list is fetched again on each call, so lastEvent sees the newest entry.
     */
    private static List<String> events() {
        return AppsFlyerLib.getInstance().getEvents();
    }

    private static String lastEvent() {
        return events().get(events().size() - 1);
    }

    private String guestUid() {
        // The guest uid is g plus the first 12 characters of the device id, and the login answer
        // must show it.
        return "g" + PlatformSdk.getOpenUDID().substring(0, 12);
    }

    @Test
    public void platformSettingsAndLanguage() {
        assertEquals("beldelin", PlatformSdk.getChannel());
        assertEquals("googleplay", PlatformSdk.getPayChannel());
        assertEquals("th", PlatformSdk.getLocation());
        assertEquals("beldelin", PlatformSdk.getCompany());
        assertEquals(1001, PlatformSdk.getProductId());
        assertEquals(1, PlatformSdk.getUnionId());
        // The device id is the same value KartHelper reports.
        assertEquals(KartHelper.getOpenUDID(), PlatformSdk.getOpenUDID());
        assertFalse(PlatformSdk.isDebugMode() || PlatformSdk.isIntranet() || PlatformSdk.isTestPackage() || PlatformSdk.isCBT());
        assertEquals("en", PlatformSdk.getSystemLang());
        PlatformSdk.setLang("th");
        assertEquals("th", PlatformSdk.getLang());

        for (String key : new String[] {"Beldelin.channel", "Beldelin.payChannel", "Beldelin.location", "Beldelin.company", "Beldelin.productId", "Beldelin.unionId"}) {
            metaData().remove(key);
        }
        // With the keys removed, the string settings read as empty and the numeric ones as 0, and
        // isCBT is read as a boolean.
        metaData().putBoolean("isCBT", true);
        assertEquals("", PlatformSdk.getChannel() + PlatformSdk.getPayChannel() + PlatformSdk.getLocation() + PlatformSdk.getCompany());
        assertEquals(0, PlatformSdk.getProductId() + PlatformSdk.getUnionId());
        assertTrue(PlatformSdk.isCBT());
    }

    @Test
    public void loginRelogInAndLogout() {
        PlatformSdk.login(0, 11);
        String[] answer = lastLuaAnswer();
        // The first four of the seven fields are code, message, uid and guest name; the rest are
        // not checked.
        assertEquals(Arrays.asList("0", "login success", guestUid(), "guest_" + guestUid()), Arrays.asList(answer).subList(0, 4));
        assertEquals(7, answer.length);
        assertTrue(logged("Beldelin", "initAd " + activity.getPackageName()));

        // relogin answers callback 14, the third comma-separated field of the line, and does not
        // log initAd a second time.
        PlatformSdk.relogin(0, 14);
        assertEquals("14", engine().get(engine().size() - 1).split(", ")[2]);
        assertEquals(1, org.robolectric.shadows.ShadowLog.getLogsForTag("Beldelin").stream().filter(i -> i.msg.startsWith("initAd")).count());

        PlatformSdk.logout();
        // logout reaches Lua as the global logout function with code 1.
        assertEngineGot(result("LuaBridge", "callGlobalFuncWithArray", "logout", "1"));
    }

    @Test
    public void parkedLoginResultIsDeliveredOnce() {
        // No callback is set yet, so the login result is kept instead of sent.
        PlatformSdk.autoPlay(0);
        assertTrue(engine().isEmpty());
        PlatformSdk.setLoginCallBack(12);
        // Setting a callback delivers the kept result to it once, and the next callback gets
        // nothing.
        assertEquals("12", engine().get(0).split(", ")[2]);
        PlatformSdk.setLoginCallBack(13);
        assertEquals(1, engine().size());

        // A failed password login with callback 0 is kept as well, then delivered with code 3 and
        // also shown as a toast.
        PlatformSdk.setInheritPwd("wrong", "nobody", 0);
        PlatformSdk.setLoginCallBack(15);
        assertEquals(luaResult(15, "3", "wrong password or name"), engine().get(1));
        assertEquals("wrong password or name", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutListenerCodesAndYsdkLoginType() {
        PlatformSdk.logoutListener();
        Beldelin.LogoutListener listener = ReflectionHelpers.getStaticField(PlatformSdk.class, "logoutListenerCallBack");
        // relogin maps to 2, the second fixed message to 3, and any other text, null included, to
        // 10.
        listener.onLogout("relogin");
        listener.onLogout("会话失效，请重新登录");
        listener.onLogout("other");
        listener.onLogout(null);
        String logout = "callGlobalFuncWithArray";
        assertEquals(Arrays.asList(result("LuaBridge", logout, "logout", "2"), result("LuaBridge", logout, "logout", "3"),
                result("LuaBridge", logout, "logout", "10"), result("LuaBridge", logout, "logout", "10")), engine());

        // The login type is passed on only by a login on the matching channel, not when it is set.
        PlatformSdk.setLologinType(2);
        assertFalse(logged("BeldelinProxy", "setGameInfo ysdk_login=2"));
        metaData().putString("Beldelin.channel", "ysdk");
        PlatformSdk.login(2, 16);
        assertTrue(logged("BeldelinProxy", "setGameInfo ysdk_login=2"));
    }

    @Test
    public void serverListAnswersTheServerSet() {
        // The answer lists the server set just before as a JSON array of one entry.
        PlatformSdk.setServerId("7");
        PlatformSdk.getServerList(21);
        assertEngineGot(luaResult(21, "0", "", "[{\"serverId\":\"7\"}]"));
    }

    @Test
    public void purchaseIsUnpaidUnlessTheTestPays() {
        // Billing does not pay by default, so the purchase answers 1 and only the click event is
        // recorded.
        PlatformSdk.purchase("gem", 30, 10, "o1", 31);
        assertEngineGot(luaResult(31, "1", "purchase not paid"));
        assertEquals("Click null", lastEvent());
        PlatformSdk.googlePlayPurchase("gem", 30, 10, "o2", 32);
        assertEngineGot(luaResult(32, "1", "purchase not paid"));

        // Once billing pays, both purchase paths answer 0.
        Beldelin.setBillingPaysForTest(true);
        PlatformSdk.purchase("gem", 30, 10, "o3", 33);
        assertEngineGot(luaResult(33, "0", "purchase success"));
        // The success report takes pay_coins (30 * 10) / 3 as the unit price.
        assertTrue(lastEvent(), lastEvent().startsWith("payment {"));
        assertTrue(lastEvent(), lastEvent().contains("af_price=100.0") && lastEvent().contains("af_currency=USD"));
        PlatformSdk.googlePlayPurchase("gem", 30, 10, "o4", 34);
        assertEngineGot(luaResult(34, "0", "purchase success"));
    }

    @Test
    public void exitWithoutDialogAndNoSdkExitHook() {
        // Without an exit dialog the answer is 2 and the activity keeps running.
        PlatformSdk.exit(41);
        assertEngineGot(luaResult(41, "2"));
        assertFalse(activity.isFinishing());
        // sdkExit sends no answer.
        PlatformSdk.sdkExit();
        assertEquals(1, engine().size());
    }

    /**
     * Switches the channel through meta-data, submits one fixed role and returns the Bundle last
     * handed to the proxy.
     */
    private Bundle submitRole(String channel, String submitType) {
        metaData().putString("Beldelin.channel", channel);
        // The arguments are role id, name, level, submit type, creation time, one field not
        // checked, VIP level, balance, zone, remark, one more not checked, and two extensions.
        PlatformSdk.submitRoleInfo("r1", "Name", "12", submitType, "1700", "bp", "3", "99", "Zone", "Guild", "m", "Warrior", "5");
        return BeldelinProxy.getInstance().getLastRoleInfo();
    }

    @Test
    public void submitRoleInfoForEachChannel() {
        Bundle role = submitRole("beldelin", "create_role");
        // The default channel renames create_role to createRole and carries eleven of the role's
        // fields.
        assertEquals(Arrays.asList("r1", "Name", "12", "createRole", "1700", "3", "99", "Zone", "Guild", "Warrior", "5"),
                Arrays.asList(role.getString("roleId"), role.getString("roleName"), role.getString("roleLevel"), role.getString("submitType"),
                        role.getString("roleCTime"), role.getString("vipLevel"), role.getString("roleBalance"), role.getString("zoneName"),
                        role.getString("remark"), role.getString("extension1"), role.getString("extension2")));
        assertEquals("enterServer", submitRole("beldelin", "enter_server").getString("submitType"));
        assertEquals("upgrade", submitRole("beldelin", "level_up").getString("submitType"));
        // logout has no mapped submit type, so the key is left out.
        assertFalse(submitRole("beldelin", "logout").containsKey("submitType"));

        // Other channels send their own key sets: one sends seven keys with balance, party and
        // server names, three send seven keys with level, time, zone and remark, and one sends
        // just three.
        role = submitRole("xiaomi", "create_role");
        assertEquals(Arrays.asList("r1", "99", "Guild", "Zone", 7), Arrays.asList(role.getString("roleId"),
                role.getString("balance"), role.getString("partyName"), role.getString("serverName"), role.size()));
        for (String channel : new String[] {"uc", "aligames", "qihoo"}) {
            role = submitRole(channel, "create_role");
            assertEquals(Arrays.asList("r1", "12", "1700", "Zone", "Guild", 7), Arrays.asList(role.getString("roleId"),
                    role.getString("roleLevel"), role.getString("roleCTime"), role.getString("zoneName"), role.getString("remark"), role.size()));
        }
        role = submitRole("huawei", "create_role");
        assertEquals(Arrays.asList("r1", "Name", "Guild", 3), Arrays.asList(role.getString("roleId"),
                role.getString("roleName"), role.getString("remark"), role.size()));
        // An unknown channel submits nothing, so the proxy still holds the previous Bundle.
        assertSame(role, submitRole("other", "create_role"));
    }

    @Test
    public void redirectWebUserCenterMessageAndMail() {
        // The URL is parsed as given, with the space kept.
        PlatformSdk.redirectUrl("http://127.0.0.1/a b?c=d");
        assertEquals(Uri.parse("http://127.0.0.1/a b?c=d"), shadowOf(activity).getNextStartedActivity().getData());
        PlatformSdk.showWeb("http://127.0.0.1/web");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1/web", web.getDataString());
        PlatformSdk.showMessage("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        PlatformSdk.login(0, 11);
        PlatformSdk.showUserCenter();
        // After a guest login, the user centre shows the guest name as a toast.
        assertEquals("guest_" + guestUid(), ShadowToast.getTextOfLatestToast());

        // With no app for a mailto intent, the callback gets flag 1 and an empty value, and
        // nothing is started.
        PlatformSdk.openMail("help@example.org", "Bug", "Text", 81);
        assertEngineGot(result("LuaBridge", "callFunc", "1", "81", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        // Registering a resolver for the mailto intent lets the second call start a compose
        // activity carrying the subject.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@example.org")), mailApp);
        PlatformSdk.openMail("help@example.org", "Bug", "Text", 82);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:help@example.org", mail.getDataString());
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void userCodeBitmapInheritPasswordAndSignInByIt() {
        PlatformSdk.getUserCode(51);
        String[] answer = lastLuaAnswer();
        assertEquals("0", answer[0]);
        String code = answer[1];
        byte[] pixels = Base64.decode(answer[2], Base64.NO_WRAP);
        // The pixel data takes 4 bytes per pixel, so a 100 by 40 image would give 16000 bytes.
        assertEquals(Integer.parseInt(answer[3]) * Integer.parseInt(answer[4]) * 4, pixels.length);
        File dir = activity.getFilesDir();
        assertTrue(new File(dir, "yanzhengma.png").length() > 0);
        // The same bytes are written to yanzheng1.txt beside the PNG.
        assertEquals(pixels.length, new File(dir, "yanzheng1.txt").length());

        // Picks a code that surely differs from the real one, which is answered as invalid with
        // code 2.
        PlatformSdk.getInheritPwd("000000".equals(code) ? "111111" : "000000", 53);
        assertEquals(Arrays.asList("2", "invalid code", ""), Arrays.asList(lastLuaAnswer()));
        PlatformSdk.getInheritPwd(code, 52);
        String password = lastLuaAnswer()[2];
        // The right code yields an 8-character password, which then logs in as the guest.
        assertEquals(8, password.length());
        PlatformSdk.setInheritPwd(password, "guest_" + guestUid(), 54);
        assertEquals(Arrays.asList("0", "login success"), Arrays.asList(lastLuaAnswer()).subList(0, 2));

        PlatformSdk.getUserCode(55);
        // A second code is appended to the text file instead of replacing it, which doubles its
        // length.
        assertEquals(2 * pixels.length, new File(dir, "yanzheng1.txt").length());
    }

    @Test
    public void noticeComesFromTheNoticeServer() throws Exception {
        PlatformSdk.getNotice(62);
        // The answer is awaited, not read at once; without notice_url meta-data it is code 1 with
        // an empty body.
        awaitEngine(luaResult(62, "1", "no notice url", ""));

        // Port 0 picks a free port for the notice server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notice", exchange -> {
            byte[] body = "{\"title\":\"Update\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            metaData().putString("notice_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/notice");
            PlatformSdk.getNotice(61);
            awaitEngine(luaResult(61, "0", "", "{\"title\":\"Update\"}"));
            metaData().putString("notice_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/none");
            PlatformSdk.getNotice(63);
            // An unknown path gets the server's 404, which is passed on as the code with its
            // status text.
            awaitEngine(luaResult(63, "404", "Not Found", ""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void attributionEventsAndFacebookHook() {
        PlatformSdk.adStatLevel(12);
        PlatformSdk.adStatRegistration();
        PlatformSdk.adStatFP();
        PlatformSdk.adStatClick();
        List<String> last = events().subList(events().size() - 4, events().size());
        // Each event is recorded as its name and its values, which are null here because these
        // calls send none.
        assertEquals(Arrays.asList("level12 null", "character null", "FP null", "Click null"), last);
        PlatformSdk.adStatPurchase("gem", 2, "THB", 35f);
        // A direct purchase report keeps the currency and revenue it was given.
        assertTrue(lastEvent(), lastEvent().contains("af_currency=THB") && lastEvent().contains("af_revenue=35.0"));

        PlatformSdk.facebookCenterShow("r9");
        // The role id is stored as given, null included.
        assertEquals("r9", PlatformSdk.roleId);
        PlatformSdk.facebookCenterShow(null);
        assertNull(PlatformSdk.roleId);
    }

    @Test
    public void googlePlayGamesAchievementsAndScores() {
        PlatformSdk.unlockAchievements("a1", 71);
        assertEngineGot(luaResult(71, "0", "a1"));
        PlatformSdk.incrementAchievements("a2", 3, 72);
        assertEngineGot(luaResult(72, "0", "a2"));
        // The callback id is used once: a later completion reaches no Lua function.
        activity.unlockAchievements("a3");
        assertEquals(2, engine().size());
        PlatformSdk.showAchievements();
        // Unlocked achievements show -1, and an incremented one shows its step count.
        assertEquals("{a1=-1, a2=3, a3=-1}", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        PlatformSdk.submitScore("lb", 100, 73);
        assertEngineGot(luaResult(73, "0", "lb"));
        // A lower score sent with callback 0 does not replace the best score of 100.
        PlatformSdk.submitScore("lb", 50, 0);
        PlatformSdk.showLeaderboards("lb");
        assertEquals("best 100", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
