/*
 * Drives the account screen inside HomeActivity and UserActivity against StubBackend. It covers
 * password login, registration and its field checks, password reset, Google and Facebook sign-in,
 * logout from the profile page, and a login answered after the user navigated away. pick and tap
 * open a screen through the drawer, type and logIn fill the forms, and profilePage waits for the
 * child UserPageFragment to load its WebView, whose HTML html reads back. Backend effects are
 * checked through the requests StubBackend recorded, and comparing sent() before and after proves
 * that a rejected form made no request.
 */
package io.valralor.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executor;

import backend.StubBackend;
import io.valralor.android.App;
import io.valralor.android.Launch;
import io.valralor.android.R;
import io.valralor.android.Wait;
import io.valralor.android.utils.JSInterfaceBase;
import io.valralor.android.utils.LanguageManager;
import io.valralor.android.utils.UserAuth;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {

    @BeforeClass
    public static void startBackend() {
        StubBackend.start();
    }

    /** Picks the drawer row with this title, as the user taps it, and returns the screen shown. */
    static <T> T pick(HomeActivity home, String title) {
        tap(home, title);
        // Idling the main looper runs the fragment transaction the tap queued, so the container
        // holds the new screen before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast is unchecked, so a wrong T fails only where the caller uses the result.
        @SuppressWarnings("unchecked") T shown = (T) home.getSupportFragmentManager().findFragmentById(R.id.container);
        return shown;
    }

    private static void tap(HomeActivity home, String title) {
        RecyclerView drawer = home.findViewById(R.id.left_drawer);
        // The drawer is measured and laid out by hand in a tall 1000 by 10000 frame so the
        // RecyclerView binds its rows as child views; without layout it has no children to search.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 1000, 10000);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = drawer.getChildAt(i).findViewById(R.id.drawer_text);
            // Rows lacking a drawer_text view are skipped, and every row whose text equals the
            // title is clicked.
            if (text != null && text.getText().toString().equals(title)) text.performClick();
        }
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void logIn(View root, String email, String password) {
        type(root, R.id.et_email, email);
        type(root, R.id.et_password, password);
        root.findViewById(R.id.btn_login).performClick();
    }

    /** The profile page the account screen shows once logged in, loaded. */
    static UserPageFragment profilePage(UserFragment account) {
        // The profile page is looked up by the tag UserPageFragment in the account's child
        // fragment manager, and polled for because it is not there right after login.
        Wait.until(() -> account.getChildFragmentManager().findFragmentByTag("UserPageFragment") != null);
        UserPageFragment page = (UserPageFragment) account.getChildFragmentManager().findFragmentByTag("UserPageFragment");
        // Being added is not enough: the page counts as loaded only once its WebView exists and
        // has received HTML through loadDataWithBaseURL.
        Wait.until(() -> page.webView != null && shadowOf(page.webView).getLastLoadDataWithBaseURL() != null);
        return page;
    }

    static String html(BaseMenuTypeFragment page) {
        return shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
    }

    private static int sent() {
        return StubBackend.requests().size();
    }

    @Test
    public void passwordLoginShowsTheProfilePage() {
        UserFragment account = pick(Launch.home("en"), "My account");
        View root = account.getView();

        logIn(root, "reader@example.com", "secret123");
        UserPageFragment page = profilePage(account);

        String token = UserAuth.getToken(App.INSTANCE);
        assertFalse(token.isEmpty());
        // The email is form-encoded, so its @ appears as %40 in the recorded body.
        assertTrue(StubBackend.last("/login").get("body").contains("email=reader%40example.com"));
        // The profile request must carry the same token the login stored.
        assertEquals(token, StubBackend.last("/userProfile").get("header:x-authorized"));
        assertTrue(html(page).contains("reader@example.com"));
        assertEquals(View.GONE, root.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.user_logged_in).getVisibility());
        assertEquals("Welcome, Rea Der", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginNeedsBothFieldsAndShowsTheBackendsRefusal() {
        View root = ((UserFragment) pick(Launch.home("en"), "My account")).getView();
        int before = sent();

        // An empty password is refused on the device with a toast and no request.
        logIn(root, "reader@example.com", "");
        assertEquals(root.getContext().getString(R.string.error_enter_email_and_password), ShadowToast.getTextOfLatestToast());
        assertEquals(before, sent());

        logIn(root, "reader@example.com", "wrong-password");
        // The refusal text comes from the backend's answer, so the test waits for it instead of
        // reading the toast at once.
        Wait.until(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserAuth.isLoggedIn(App.INSTANCE));
        assertEquals(View.VISIBLE, root.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void registrationChecksTheFormThenTheNewUserLogsIn() {
        UserFragment account = pick(Launch.home("en"), "My account");
        View root = account.getView();
        root.findViewById(R.id.tv_sign_up).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.registration_form).getVisibility());
        int before = sent();
        // Each row gives a field id, the text typed into it and the string resource the next
        // submit must show; ids are kept as strings only to fit the table. Fields fill in check
        // order, so each step clears the previous error and exposes the next. For example, the
        // six-letter sixsix still gets password_to_short while the seven-character seven77 moves
        // on to the repeat check, so passwords need at least seven characters.
        String[][] steps = {
                {"" + R.id.edit_email_registration, "nova@example", "" + R.string.email_not_valid},
                {"" + R.id.edit_email_registration, "nova@example.com", "" + R.string.password_to_short},
                {"" + R.id.edit_password_registration, "sixsix", "" + R.string.password_to_short},
                {"" + R.id.edit_password_registration, "seven77", "" + R.string.reenter_password_error},
                {"" + R.id.edit_password_reenter_registration, "seven77", "" + R.string.enter_name},
                {"" + R.id.edit_name_registration, "Nova", "" + R.string.enter_surname},
        };
        for (String[] step : steps) {
            type(root, Integer.parseInt(step[0]), step[1]);
            root.findViewById(R.id.registrationButton).performClick();
            // step[1] is the assertion message, naming the typed value whose step failed.
            assertEquals(step[1], root.getContext().getString(Integer.parseInt(step[2])), ShadowToast.getTextOfLatestToast());
        }
        // No step of the table reached the backend.
        assertEquals(before, sent());

        type(root, R.id.edit_surname_registration, "Reader");
        root.findViewById(R.id.registrationButton).performClick();
        Wait.until(() -> ShadowToast.showedToast(root.getContext().getString(R.string.registration_success)));
        assertTrue(StubBackend.last("/register").get("body").contains("first_name=Nova"));
        // A successful registration hides the registration form, and the new account can then log
        // in with the same password.
        assertEquals(View.GONE, root.findViewById(R.id.registration_form).getVisibility());

        logIn(root, "nova@example.com", "seven77");
        assertTrue(html(profilePage(account)).contains("nova@example.com"));
    }

    /** Cedevita asks for the login first: the splash opens the account screen. */
    private static UserActivity cedevitaLoginScreen() {
        // The flavor is set before the splash runs, and the next assertion requires the splash to
        // route to UserActivity.
        App.flavor = "cedevita";
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        Intent next = Launch.splash(null);
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UserActivity.class, next).setup().get();
    }

    @Test
    public void cedevitaOpensTheLoginBeforeHome() {
        UserActivity login = cedevitaLoginScreen();
        UserFragment account = (UserFragment) login.getSupportFragmentManager().findFragmentById(R.id.user_fragment);

        logIn(account.getView(), "reader@example.com", "secret123");
        Intent home = Launch.next(login);

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task, so Back from home cannot return to the login
        // screen.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(UserAuth.isLoggedIn(App.INSTANCE));
    }

    @Test
    public void cedevitaRegistrationNeedsBirthDateAndPhone() {
        UserFragment account = (UserFragment) cedevitaLoginScreen().getSupportFragmentManager().findFragmentById(R.id.user_fragment);
        View root = account.getView();
        root.findViewById(R.id.tv_sign_up).performClick();
        type(root, R.id.edit_email_registration, "ceda@example.com");
        type(root, R.id.edit_password_registration, "longer12");
        type(root, R.id.edit_password_reenter_registration, "longer12");
        type(root, R.id.edit_name_registration, "Ceda");
        type(root, R.id.edit_surname_registration, "Vita");
        // With every field of the standard form valid, this flavor still refuses without a birth
        // date.
        root.findViewById(R.id.registrationButton).performClick();
        assertEquals(root.getContext().getString(R.string.registration_date_of_birth_error_message), ShadowToast.getTextOfLatestToast());

        root.findViewById(R.id.edit_date_of_birth_registration).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DatePickerFragment) account.getChildFragmentManager()
                .findFragmentByTag("DatePickerFragment")).getDialog();
        // DatePicker months are zero-based, so month 2 is March and the body below expects
        // 1990-03-05.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's result reach the form before the next submit.
        shadowOf(Looper.getMainLooper()).idle();
        root.findViewById(R.id.registrationButton).performClick();
        assertEquals(root.getContext().getString(R.string.registration_phone_number_error_message), ShadowToast.getTextOfLatestToast());

        type(root, R.id.edit_phone_number_registration, "+385 91 234 5678");
        root.findViewById(R.id.registrationButton).performClick();
        Wait.until(() -> ShadowToast.showedToast("Registration complete for ceda@example.com"));
        String body = StubBackend.last("/register").get("body");
        // The phone number is form-encoded, so + becomes %2B and each space becomes +.
        assertTrue(body, body.contains("date_of_birth=1990-03-05") && body.contains("phone_number=%2B385+91+234+5678"));
    }

    @Test
    public void passwordResetSendsOnlyAValidAddress() {
        View root = ((UserFragment) pick(Launch.home("en"), "My account")).getView();
        root.findViewById(R.id.tv_forgot_pass).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.forgot_password_form).getVisibility());
        int before = sent();

        // An address with nothing after @ fails the check on the device.
        type(root, R.id.et_forgot_pass_email, "reader@");
        root.findViewById(R.id.btn_forgotPasswordSend).performClick();
        assertEquals(root.getContext().getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        assertEquals(before, sent());

        type(root, R.id.et_forgot_pass_email, "reader@example.com");
        root.findViewById(R.id.btn_forgotPasswordSend).performClick();
        Wait.until(() -> ShadowToast.showedToast("Instructions to reset your password were sent to reader@example.com"));
        // Stripping every & lets the comparison ignore any separator around the single email
        // field.
        assertEquals("email=reader%40example.com", StubBackend.last("/passwordForgot").get("body").replace("&", ""));
    }

    @Test
    public void googleSignInSendsTheIdTokenAndLogsIn() throws Exception {
        HomeActivity home = Launch.home("en");
        UserFragment account = pick(home, "My account");
        account.getView().findViewById(R.id.sign_in_button_wrapper).performClick();
        // The sign-in intent is started from the home activity, so its result is delivered there.
        Intent signIn = shadowOf(home).getNextStartedActivityForResult().intent;
        assertTrue(signIn.getComponent().getClassName().endsWith("SignInHubActivity"));

        // Google hands back an account whose id token names gina@example.com
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"email\":\"gina@example.com\",\"given_name\":\"Gina\",\"family_name\":\"Green\"}".getBytes("UTF-8"));
        // The token has three dot-separated parts, with the claims built above in the middle part
        // as base64url without padding.
        String idToken = "eyJhbGciOiJSUzI1NiJ9." + claims + ".c2ln";
        // zab builds the account from JSON, with an expiration one hour from now in seconds.
        GoogleSignInAccount google = GoogleSignInAccount.zab("{\"id\":\"1\",\"tokenId\":\"" + idToken + "\",\"email\":\"gina@example.com\","
                + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"g\",\"grantedScopes\":[\"email\"]}");
        // The account goes back under the googleSignInAccount extra of a RESULT_OK result.
        shadowOf(home).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", google));

        assertTrue(html(profilePage(account)).contains("gina@example.com"));
        // The backend must receive the whole id token as gToken, and the login is stored with
        // TYPE_GOOGLE.
        assertTrue(StubBackend.last("/signInGoogle").get("body").contains("gToken=" + idToken));
        assertEquals(UserAuth.TYPE_GOOGLE, UserAuth.getType(App.INSTANCE));
    }

    @Test
    public void facebookLoginReachesTheCallback() {
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("en");
        // The controller is kept so the activity can be paused and resumed around the result.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, Launch.splash(null)).setup();
        HomeActivity home = controller.get();
        UserFragment account = pick(home, "My account");
        View root = account.getView();
        // Facebook's Graph requests can't run under the JVM's HttpURLConnection: held, as unanswered
        Executor sdk = FacebookSdk.getExecutor();
        List<Runnable> graph = new ArrayList<>();
        // Graph work the SDK queues is collected into graph and never run; the list being
        // non-empty later shows the SDK got as far as queuing a request.
        FacebookSdk.setExecutor(graph::add);
        try {
            root.findViewById(R.id.btn_facebook_wrapper).performClick();
            Intent facebook = shadowOf(home).getNextStartedActivityForResult().intent;
            // The request parcelled into the login intent supplies the application id the token
            // must name.
            LoginClient.Request request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            AccessToken token = new AccessToken("fb-token", request.getApplicationId(), "10001",
                    Arrays.asList("email", "public_profile"), null, null, null, null, null, null);

            // Pausing before delivering the result and resuming after it follows the order Android
            // uses when another activity returns a result.
            controller.pause();
            shadowOf(home).receiveResult(facebook, Activity.RESULT_OK, new Intent()
                    .putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)));
            controller.resume();
            shadowOf(Looper.getMainLooper()).idle();

            // Only the Facebook side is logged in: the form is hidden, but no app token is stored
            // and no profile page is added.
            assertTrue(account.isFacebookUserLoggedIn);
            assertEquals("fb-token", AccessToken.getCurrentAccessToken().getToken());
            assertFalse(graph.isEmpty());
            assertEquals(View.GONE, root.findViewById(R.id.login_form).getVisibility());
            assertFalse(UserAuth.isLoggedIn(App.INSTANCE));
            assertNull(account.getChildFragmentManager().findFragmentByTag("UserPageFragment"));
        } finally {
            // The original executor is restored even when an assertion fails, so later tests use
            // the SDK's own.
            FacebookSdk.setExecutor(sdk);
        }
    }

    @Test
    public void logoutOnTheProfilePageBringsBackTheForm() {
        UserFragment account = pick(Launch.home("en"), "My account");
        View root = account.getView();
        logIn(root, "reader@example.com", "secret123");
        UserPageFragment page = profilePage(account);
        String token = UserAuth.getToken(App.INSTANCE);

        ((JSInterfaceBase) shadowOf(page.webView).getJavascriptInterface("WAI")).logout();
        // The test waits for the form to come back instead of checking right after the bridge
        // call.
        Wait.until(() -> root.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);

        // The logout request must carry the token held before logout.
        assertEquals(token, StubBackend.last("/logout").get("header:x-authorized"));
        assertFalse(UserAuth.isLoggedIn(App.INSTANCE));
        assertEquals("Goodbye, Rea Der", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, root.findViewById(R.id.user_logged_in).getVisibility());
        // The logged-in container is emptied as well as hidden.
        assertEquals(0, ((android.view.ViewGroup) root.findViewById(R.id.user_logged_in)).getChildCount());
        // The profile fragment's removal is queued, so the looper is idled before checking that it
        // is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(account.getChildFragmentManager().findFragmentByTag("UserPageFragment"));
    }

    @Test
    public void aLoginAnsweredAfterTheUserLeftIsDropped() {
        HomeActivity home = Launch.home("en");
        UserFragment account = pick(home, "My account");
        View progress = account.getView().findViewById(R.id.progressBar);
        logIn(account.getView(), "reader@example.com", "secret123");
        // Tapping Settings right after submitting moves away from the account screen while the
        // login is still pending.
        tap(home, "Settings");
        home.getSupportFragmentManager().executePendingTransactions(); // the screen changes before the answer comes
        assertFalse(account.isAdded());
        // The progress bar, captured before leaving, must still end hidden once the answer arrives
        // for the detached fragment.
        Wait.until(() -> progress.getVisibility() == View.GONE);
    }
}
