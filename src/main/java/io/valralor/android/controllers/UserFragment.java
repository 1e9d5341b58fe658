/*
 * Drives the account screen: it switches between a login form, a registration form (in-app or in a
 * browser), a forgot-password form and a logged-in container that hosts UserPageFragment.
 * onViewCreated sets up each form, then Google and Facebook sign-in, and observes
 * App.INSTANCE.isLoggedIn. Every result path ends in updateUI, which recomputes visibility from
 * UserAuth.isLoggedIn and the shared isFacebookUserLoggedIn flag: password login, Google token
 * exchange, Firebase auth change and the login LiveData. Backend calls are RequestModel subclasses
 * whose getParams adds form fields and whose callbacks hide the shared progress bar and toast
 * messages, and drop an answer that comes once the fragment is detached. Activity results go
 * through onActivityResult to the Facebook callback manager and, for RC_SIGN_IN, to the Google
 * handler.
 */
package io.valralor.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.Login;
import io.valralor.android.request.model.LoginResponse;
import io.valralor.android.utils.CommError;
import io.valralor.android.utils.UserAuth;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class UserFragment extends BaseFragment {

    private static final String TAG = "UserFragment";

    /**
     * Container for the logged-in page; updateUI adds a UserPageFragment into it only when none is
     * held and clears it, removing the page, on logout.
     */
    private ViewGroup userLoggedInView;

    /**
     * Login form root; it is visible only while no user is logged in, as computed in updateUI and
     * showSignInForm.
     */
    private View loginFormView;
    private View tvSignUp;

    /**
     * Assigned only by initForgotPassElements, so it stays null when the
     * show_registration_or_forgot_password_form resource is false; showRegistrationForm and
     * showSignInForm null-check it for that reason.
     */
    private View forgotPasswordForm;

    /**
     * Assigned only by initRegistrationElements, so it stays null under the same resource
     * condition as forgotPasswordForm.
     */
    private View registrationForm;

    /**
     * Built in configGoogleAccount only when an activity is attached; the Google button click
     * checks it for null before launching sign-in.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code passed to startActivityForResult by the Google button and matched in
     * onActivityResult to pick out the Google result among those also forwarded to the Facebook
     * SDK.
     */
    private static final int RC_SIGN_IN = 101;
    private SignInButton signInButton;

    // Facebook Login
    private ImageButton btnFb;
    private ImageButton btnG;
    /**
     * Created in onCreateView, before initFacebookLogin registers the login callback with it;
     * onActivityResult forwards every result to it so that callback can fire.
     */
    private CallbackManager callbackManager;
    private LoginButton loginButton;
    /**
     * Set true by a successful Facebook login or a non-null Firebase user, and false on cancel,
     * error or Firebase sign-out; updateUI hides the logged-in container while it is true, whereas
     * showSignInForm shows it.
     */
    boolean isFacebookUserLoggedIn = false;

    /**
     * Assigned in initFacebookLogin during onViewCreated, which runs before onStart, so onStart
     * can add the listener without a null check.
     */
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Initial tracker: a null token toasts a logout notice and any other token loads the Graph
     * profile; initFacebookLogin replaces this field with a tracker that signs out of Firebase
     * instead.
     */
    AccessTokenTracker tokenTracker = new AccessTokenTracker() {
        @Override
        protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
            // handle facebook response
            if (currentAccessToken == null) {
                Toast.makeText(getActivity(), "user is logged out", Toast.LENGTH_SHORT).show();
            } else {
                loadUserProfile(currentAccessToken);
            }
        }
    };

    /**
     * Single progress bar shared by the login, registration, forgot-password and Google requests;
     * each success and error callback hides it again.
     */
    private View progressView;

    View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Initializes the Facebook SDK before the callback manager and the login button are used
        // in onViewCreated.
        FacebookSdk.sdkInitialize(getContext());
        callbackManager = CallbackManager.Factory.create();
        // On API level 27 only, autofill is switched off for the activity's decor view and all of
        // its descendants.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            requireActivity().getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Stored before the init helpers run because they all look up views through this field.
        this.rootView = rootView;

        // Lets onOptionsItemSelected receive the overflow actions that switch between the
        // registration, forgot-password and sign-in forms.
        setHasOptionsMenu(true);

        // For App.isVecer() only the forgot-password link is hidden; the sign-up link stays, with
        // alternative title and link texts.
        if (App.isVecer()) {
            removeRegistrationAndForgotPassword();
        }

        initImageViews();
        initLoginElements();
        initMenuItemActionMore();

        // When false, neither form is set up, leaving forgotPasswordForm and registrationForm
        // null, and their entry links are hidden.
        if (getResources().getBoolean(R.bool.show_registration_or_forgot_password_form)) {
            initForgotPassElements();
            initRegistrationElements();
        } else {
            this.rootView.findViewById(R.id.tv_forgot_pass).setVisibility(View.GONE);
            this.rootView.findViewById(R.id.ll_you_dont_have_an_account).setVisibility(View.GONE);
        }

        // Looked up before updateUI, which dereferences this container and the login views set up
        // above.
        userLoggedInView = rootView.findViewById(R.id.user_logged_in);
        progressView = rootView.findViewById(R.id.progressBar);
        // Hidden at start; each request flow shows it and its callbacks hide it.
        progressView.setVisibility(View.GONE);

        // First call sets visibility from the stored login state before any async sign-in result
        // arrives.
        updateUI();

        // Google options must be built before the button's click handler can find a non-null
        // client, and the Facebook setup assigns firebaseAuth, which onStart needs.
        configGoogleAccount();
        initGoogleLoginButton();
        initFacebookLogin();

        // Tied to the view lifecycle owner, so the observer goes away with the view. Every
        // login-state change reruns updateUI; when App.isCedevita() holds and the host is
        // HomeActivity, the whole task is replaced with UserActivity.
        App.INSTANCE.isLoggedIn.observe(getViewLifecycleOwner(), isLoggedIn -> {
            updateUI();
            if (App.isCedevita() && getActivity() instanceof HomeActivity) {
                startActivity(new Intent(getActivity(), UserActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
    }

    /**
     * Hides the forgot-password link and swaps the sign-up title and link for alternative strings.
     */
    private void removeRegistrationAndForgotPassword() {
        rootView.findViewById(R.id.tv_forgot_pass).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.tv_you_dont_have_account_title)).setText(R.string.you_dont_have_an_account_vecer);
        ((TextView) rootView.findViewById(R.id.tv_sign_up)).setText(R.string.sign_up_vecer);
    }

    /**
     * When App.isVecer() holds, the logo becomes INVISIBLE, which keeps its layout space, and the
     * method returns before any tinting or logo swap.
     */
    private void initImageViews() {
        if (App.isVecer()) {
            rootView.findViewById(R.id.iv_logo).setVisibility(View.INVISIBLE);
            return;
        }
        // All three logos (login, registration, forgot-password) are tinted only when
        // is_logo_transparent is set and the API level is 21 or higher; the tint falls back to
        // white if no context is attached.
        if (getResources().getBoolean(R.bool.is_logo_transparent) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int colorTint = Color.WHITE;
            if (getContext() != null) {
                colorTint = ContextCompat.getColor(getContext(), R.color.primary_registration_elements);
            }
            ImageView logo = rootView.findViewById(R.id.iv_logo);
            ImageView logoRegistration = rootView.findViewById(R.id.iv_logo_registration);
            ImageView logoForgotPass = rootView.findViewById(R.id.iv_logo_forgot_pass);
            ImageViewCompat.setImageTintList(logo, ColorStateList.valueOf(colorTint));
            ImageViewCompat.setImageTintList(logoRegistration, ColorStateList.valueOf(colorTint));
            ImageViewCompat.setImageTintList(logoForgotPass, ColorStateList.valueOf(colorTint));
        }
        // Replaces only the main login logo's image; a tint set above stays on the view.
        if (App.isGnkDinamo()) {
            ((ImageView) rootView.findViewById(R.id.iv_logo)).setImageResource(R.drawable.ic_logo_circle);
        }
    }

    private void initLoginElements() {
        rootView.findViewById(R.id.tv_login_via).setVisibility(getResources().getBoolean(R.bool.show_or_login_via_text) ? View.VISIBLE : View.GONE);
        loginFormView = rootView.findViewById(R.id.login_form);
        tvSignUp = rootView.findViewById(R.id.tv_sign_up);
        // The sign-up link shows only when no user is logged in and can_register is true; updateUI
        // later also checks the Facebook flag.
        tvSignUp.setVisibility(UserAuth.isLoggedIn(getContext()) || !getResources().getBoolean(R.bool.can_register) ? View.GONE : View.VISIBLE);
        tvSignUp.setOnClickListener(v -> showRegistrationForm());

        final EditText emailEdit = rootView.findViewById(R.id.et_email);
        // The has_user_name resource picks exactly one of the email and username fields; the other
        // is GONE.
        emailEdit.setVisibility(hasUserName() ? View.GONE : View.VISIBLE);

        final EditText usernameEdit = rootView.findViewById(R.id.et_username);
        usernameEdit.setVisibility(hasUserName() ? View.VISIBLE : View.GONE);

        final EditText passwordEdit = rootView.findViewById(R.id.et_password);
        rootView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whichever field is visible is read here and later sent under the "email"
                // parameter, even when it holds a username.
                Editable usernameOrEmail = hasUserName() ? usernameEdit.getText() : emailEdit.getText();
                // Both inputs are required; if one is empty, a toast names username or email to
                // match the visible field, and no request is built.
                if (TextUtils.isEmpty(usernameOrEmail) || TextUtils.isEmpty(passwordEdit.getText())) {
                    Toast.makeText(
                            getActivity(),
                            getString(hasUserName() ? R.string.error_enter_username_and_password : R.string.error_enter_email_and_password),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // Shown before the request; both callbacks below hide it.
                progressView.setVisibility(View.VISIBLE);

                // On success, in order: toast the server message, store the session via
                // UserAuth.login when a token is present, close the keyboard, refresh the UI, and
                // for App.isVecer() or App.isCedevita() restart HomeActivity as a new cleared
                // task.
                RequestModel<Login> model = new RequestModel<Login>(
                        UserFragment.this.getActivity(),
                        Request.Method.POST,
                        "https://backend.example/api/v1/android/login",
                        Login.class,
                        response -> {
                            progressView.setVisibility(View.GONE);
                            // The answer may come after the user has left the screen; the
                            // detached fragment has no activity to show it in, so it is dropped.
                            if (getActivity() == null) return;
                            if (response != null && response.message != null && !TextUtils.isEmpty(response.message)) {
                                Toast.makeText(UserFragment.this.getActivity(), response.message, Toast.LENGTH_LONG).show();
                            }
                            if (response != null) {
                                Log.d(TAG, "onClick: response = " + response);
                            }
                            // A response without a token leaves the stored login state unchanged,
                            // so updateUI keeps showing the login form.
                            if (response != null && response.token != null) {
                                UserAuth.login(UserFragment.this.getActivity(), response, UserAuth.TYPE_CLASSIC);

                            }
                            closeKeyboard();
                            updateUI();
                            // NEW_TASK together with CLEAR_TASK drops every activity of the
                            // current task, so Back cannot return to this screen after login.
                            if ((App.isVecer() || App.isCedevita()) && response != null && response.token != null) {
                                startActivity(new Intent(requireContext(), HomeActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }
                        },
                        e -> {
                            // Errors only hide the progress bar and toast the text from
                            // CommError.volleyErrorToString; the form keeps its input.
                            progressView.setVisibility(View.GONE);
                            if (getActivity() == null) return;
                            if (e != null) {
                                Toast.makeText(UserFragment.this.getActivity(), CommError.volleyErrorToString(e), Toast.LENGTH_LONG).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Keeps the superclass map's entries when it has one, and starts an empty
                        // map when it returns null.
                        Map<String, String> params = super.getParams();
                        if (params == null) {
                            params = new HashMap<>();
                        }
                        params.put("email", usernameOrEmail.toString());
                        params.put("password", passwordEdit.getText().toString());
                        // Code of the language currently selected in App.INSTANCE.settings.
                        params.put("lang", App.INSTANCE.settings.getSelectedLanguage().code);
                        return params;
                    }
                };
            }
        });
    }

    /**
     * Read from a boolean resource on each call, so login, registration and their requests agree
     * on whether a username is used.
     */
    private boolean hasUserName() {
        return getResources().getBoolean(R.bool.has_user_name);
    }

    private void initForgotPassElements() {
        forgotPasswordForm = rootView.findViewById(R.id.forgot_password_form);
        final EditText forgotpassEmailEdit = forgotPasswordForm.findViewById(R.id.et_forgot_pass_email);
        View btnForgotPassCancel = forgotPasswordForm.findViewById(R.id.btn_forgotPasswordCancel);
        View btnForgotPassSend = forgotPasswordForm.findViewById(R.id.btn_forgotPasswordSend);

        btnForgotPassCancel.setOnClickListener(view -> showSignInForm());
        // The address must match Patterns.EMAIL_ADDRESS via isEmailValid; otherwise a toast is
        // shown and no request is built.
        btnForgotPassSend.setOnClickListener(view -> {
            if (isEmailValid(forgotpassEmailEdit.getText().toString())) {
                doForgotPassWord(forgotpassEmailEdit.getText().toString());
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.enter_valid_email), Toast.LENGTH_LONG).show();
            }
        });
        rootView.findViewById(R.id.tv_forgot_pass).setOnClickListener(view -> showForgotPasswordForm());
    }

    private void initRegistrationElements() {
        registrationForm = rootView.findViewById(R.id.registration_form);
        // Same progressBar id as progressView, so hiding it here also hides the shared progress
        // bar.
        View registrationProgressView = rootView.findViewById(R.id.progressBar);
        EditText usernameEdit = rootView.findViewById(R.id.edit_username_registration);
        usernameEdit.setVisibility(hasUserName() ? View.VISIBLE : View.GONE);
        EditText emailEdit = rootView.findViewById(R.id.edit_email_registration);
        EditText passwordEdit = rootView.findViewById(R.id.edit_password_registration);
        EditText reenterPasswordEdit = rootView.findViewById(R.id.edit_password_reenter_registration);
        EditText nameEdit = rootView.findViewById(R.id.edit_name_registration);
        EditText surnameEdit = rootView.findViewById(R.id.edit_surname_registration);
        TextView dateOfBirthTextView = rootView.findViewById(R.id.edit_date_of_birth_registration);
        EditText phoneNumberEdit = rootView.findViewById(R.id.edit_phone_number_registration);
        // For App.isDan() the name and surname fields are hidden here, and the later checks and
        // register skip them too.
        if (App.isDan()) {
            nameEdit.setVisibility(View.GONE);
            surnameEdit.setVisibility(View.GONE);
        }
        // The birth date and phone fields depend on hasBirthDayAndPhone, which is true only for
        // App.isCedevita().
        if (hasBirthDayAndPhone()) {
            dateOfBirthTextView.setVisibility(View.VISIBLE);
            // Uses the default locale, so the month is written as its full name; for example, 5
            // March 1990 shows as "05. March. 1990." in English.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM. yyyy.");
            // The view's tag holds the last picked Calendar and is passed to the picker as its
            // preset date; it is null before any pick.
            dateOfBirthTextView.setOnClickListener(view -> new DatePickerFragment().show(
                    getChildFragmentManager(),
                    dateOfBirthTextView.getTag() != null ? (Calendar) dateOfBirthTextView.getTag() : null,
                    (datePicker, year, month, dayOfMonth) -> {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        // The picker month is zero-based like Calendar.MONTH, so it is stored as
                        // is; register adds one when formatting.
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        dateOfBirthTextView.setText(dateFormat.format(calendar.getTime()));
                        // Validation and register read this tag, not the displayed text.
                        dateOfBirthTextView.setTag(calendar);
                    }
            ));
            phoneNumberEdit.setVisibility(View.VISIBLE);
        } else {
            dateOfBirthTextView.setVisibility(View.GONE);
            phoneNumberEdit.setVisibility(View.GONE);
        }
        // Returns to the login form by toggling only these two views.
        rootView.findViewById(R.id.ll_you_have_an_account).setOnClickListener(view -> {
            loginFormView.setVisibility(View.VISIBLE);
            registrationForm.setVisibility(View.GONE);
        });
        registrationProgressView.setVisibility(View.GONE);
        // Checks stop at the first failure, each with its own toast: username if required,
        // non-empty email, email pattern unless App.isDan(), password of at least 7 characters (6
        // fails), matching repeat, then name and surname unless App.isDan().
        rootView.findViewById(R.id.registrationButton).setOnClickListener(view -> {
            if (hasUserName() && TextUtils.isEmpty(usernameEdit.getText())) {
                Toast.makeText(getActivity(), R.string.enter_username, Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(emailEdit.getText())) {
                Toast.makeText(getActivity(), R.string.enter_email, Toast.LENGTH_LONG).show();
            } else if (!App.isDan() && !Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches()) {
                Toast.makeText(getActivity(), R.string.email_not_valid, Toast.LENGTH_LONG).show();
            } else if (passwordEdit.getText().length() < 7) {
                Toast.makeText(getActivity(), R.string.password_to_short, Toast.LENGTH_LONG).show();
            } else if (!passwordEdit.getText().toString().equals(reenterPasswordEdit.getText().toString())) {
                Toast.makeText(getActivity(), R.string.reenter_password_error, Toast.LENGTH_LONG).show();
            } else if (!App.isDan() && TextUtils.isEmpty(nameEdit.getText())) {
                Toast.makeText(getActivity(), R.string.enter_name, Toast.LENGTH_LONG).show();
            } else if (!App.isDan() && TextUtils.isEmpty(surnameEdit.getText())) {
                Toast.makeText(getActivity(), R.string.enter_surname, Toast.LENGTH_LONG).show();
            } else {
                // Only with hasBirthDayAndPhone: a birth date must have been picked (non-null tag)
                // and the phone must match Patterns.PHONE before register is called.
                if (hasBirthDayAndPhone()) {
                    if (dateOfBirthTextView.getTag() == null) {
                        Toast.makeText(getActivity(), R.string.registration_date_of_birth_error_message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!Patterns.PHONE.matcher(phoneNumberEdit.getText()).matches()) {
                        Toast.makeText(getActivity(), R.string.registration_phone_number_error_message, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Hidden fields are still read and passed; register decides which of them go into
                // the request.
                register(
                        usernameEdit.getText().toString(),
                        emailEdit.getText().toString(),
                        passwordEdit.getText().toString(),
                        reenterPasswordEdit.getText().toString(),
                        nameEdit.getText().toString(),
                        surnameEdit.getText().toString(),
                        (Calendar) dateOfBirthTextView.getTag(),
                        phoneNumberEdit.getText().toString()
                );
            }
        });
        // getView() is set once onCreateView has returned, so the lookup works during
        // onViewCreated.
        View llYouDontHaveAnAccount = getView().findViewById(R.id.ll_you_dont_have_an_account);
        if (llYouDontHaveAnAccount != null) {
            llYouDontHaveAnAccount.setOnClickListener(view -> showRegistrationForm());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each overflow action switches forms and consumes the event; any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.more_action_createNewAccount:
                showRegistrationForm();
                return true;
            case R.id.more_action_forgotPassword:
                showForgotPasswordForm();
                return true;
            case R.id.more_action_signIn:
                showSignInForm();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A non-empty registration_url leads to an external page: App.isVecer() uses an ACTION_VIEW
     * intent handled by the system, and other builds open BrowserActivity. An empty URL shows the
     * in-app form and hides the others.
     */
    public void showRegistrationForm() {
        closeKeyboard();
        String url = getString(R.string.registration_url);
        if (!TextUtils.isEmpty(url)) {
            if (App.isVecer()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                BrowserActivity.start(getContext(), url);
            }
        } else {
            userLoggedInView.setVisibility(View.GONE);
            loginFormView.setVisibility(View.GONE);
            if (forgotPasswordForm != null) {
                forgotPasswordForm.setVisibility(View.GONE);
            }
            if (registrationForm != null) {
                registrationForm.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the logged-in container when UserAuth or the Facebook flag reports a login, and the
     * login form otherwise; the other two forms are hidden if they exist.
     */
    public void showSignInForm() {
        closeKeyboard();
        loginFormView.setVisibility(UserAuth.isLoggedIn(getContext()) || isFacebookUserLoggedIn ? View.GONE : View.VISIBLE);
        userLoggedInView.setVisibility(UserAuth.isLoggedIn(getContext()) || isFacebookUserLoggedIn ? View.VISIBLE : View.GONE);
        if (forgotPasswordForm != null) {
            forgotPasswordForm.setVisibility(View.GONE);
        }
        if (registrationForm != null) {
            registrationForm.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty forgot_password_url opens in BrowserActivity; otherwise the in-app
     * forgot-password form replaces every other view.
     */
    public void showForgotPasswordForm() {
        closeKeyboard();
        String url = getString(R.string.forgot_password_url);
        if (!TextUtils.isEmpty(url)) {
            BrowserActivity.start(getContext(), url);
        } else {
            userLoggedInView.setVisibility(View.GONE);
            loginFormView.setVisibility(View.GONE);
            forgotPasswordForm.setVisibility(View.VISIBLE);
            registrationForm.setVisibility(View.GONE);
        }
    }

    /**
     * On HomeActivity, swaps search for the overflow menu, then sets the overflow's visibility for
     * the current login state.
     */
    public void initMenuItemActionMore() {
        if (requireActivity() instanceof HomeActivity) {
            ((HomeActivity) requireActivity()).showMoreHideSearch();
        }

        initMenuItemActionMoreOnly(); // more action only
    }

    /**
     * The overflow actions show only while no user is logged in; updateUI calls this after every
     * state change.
     */
    public void initMenuItemActionMoreOnly() {
        if (requireActivity() instanceof HomeActivity) {
            ((HomeActivity) requireActivity()).showMore(!UserAuth.isLoggedIn(getContext()));
        }
    }

    /**
     * The icon is decoded and scaled to a fixed 150 by 150 bitmap, and the button shows only if
     * show_google_login_button is true.
     */
    private void initGoogleLoginButton() {
        btnG = rootView.findViewById(R.id.sign_in_button_wrapper);

        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_google_plus_round);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 150, 150, true);
        btnG.setVisibility(getResources().getBoolean(R.bool.show_google_login_button) ? View.VISIBLE : View.GONE);
        btnG.setImageBitmap(scaledBitmap);
        // Uses the root view's drawing cache background colour as the button background.
        btnG.setBackgroundColor(rootView.getDrawingCacheBackgroundColor());

        // The result comes back through onActivityResult with RC_SIGN_IN.
        btnG.setOnClickListener(view -> {

            // Start the Google sign-in flow
            if (mGoogleSignInClient != null) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }

        });

    }

    /**
     * Sets up three pieces: Facebook login behind a custom image button, a Firebase listener that
     * copies the Firebase user state into isFacebookUserLoggedIn, and a token tracker that signs
     * out of Firebase when the Facebook session ends.
     */
    private void initFacebookLogin() {

        firebaseAuth = FirebaseAuth.getInstance();


        // Keeps an existing button reference if one is already held.
        if (loginButton == null) {
            loginButton = rootView.findViewById(R.id.btn_facebook);
        }

        // Binding the button to this fragment delivers the Facebook login result to this
        // fragment's onActivityResult, where callbackManager handles it.
        loginButton.setFragment(this);
        loginButton.setReadPermissions("email", "public_profile");

        btnFb = rootView.findViewById(R.id.btn_facebook_wrapper);

        Bitmap originalB = BitmapFactory.decodeResource(getResources(), R.drawable.ic_facebook_round);
        // The Facebook icon is scaled to 122 by 122, and the wrapper shows only if
        // show_facebook_login_button is true.
        Bitmap scaledB = Bitmap.createScaledBitmap(originalB, 122, 122, true);
        btnFb.setVisibility(getResources().getBoolean(R.bool.show_facebook_login_button) ? View.VISIBLE : View.GONE);
        btnFb.setImageBitmap(scaledB);
        btnFb.setBackgroundColor(rootView.getDrawingCacheBackgroundColor());

        // The visible image button only triggers the SDK LoginButton, so the SDK flow and the
        // callback registered below stay unchanged.
        btnFb.setOnClickListener(view -> {
            // call to facebook login button
            loginButton.callOnClick();
        });

        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Success only sets the flag and does not call updateUI; visibility follows on the
                // next updateUI call.
                Log.d("UserFragment", "onSuccess");
                isFacebookUserLoggedIn = true;
            }

            @Override
            public void onCancel() {
                isFacebookUserLoggedIn = false;
                Toast.makeText(getActivity(), "You canceled your loging in", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                isFacebookUserLoggedIn = false;
                // The null check keeps Toast.makeText from receiving a null context once the
                // fragment is detached.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "There was an error while trying to login", Toast.LENGTH_SHORT).show();
            }
        });

        // Called once when registered in onStart and again on each Firebase sign-in or sign-out;
        // any Firebase user, whatever the provider, sets the flag true, and updateUI then runs.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // user auth state is changed - user is logged in
                    isFacebookUserLoggedIn = true;
                } else {
                    //user auth state is changed - user is null
                    isFacebookUserLoggedIn = false;
                }
                updateUI();

            }
        };
        // Replaces the field's initial tracker. A null current token means the Facebook session
        // ended; signing out of Firebase then makes the listener above clear the flag.
        tokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

                if (currentAccessToken == null) {
                    //user logged out
                    firebaseAuth.signOut();
                }

            }
        };
    }

    private void configGoogleAccount() {
        if (getActivity() != null) {
            // The server client id comes from the api_key_google string and is passed to
            // requestIdToken, so the signed-in account carries the ID token that sendTokenToServer
            // posts.
            String serverClientId = getActivity().getResources().getString(R.string.api_key_google);

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(serverClientId)
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        }


    }

    /**
     * Called only after isEmailValid passes and sends only the email; success toasts any server
     * message and hides the progress bar.
     */
    private void doForgotPassWord(String email) {

        progressView.setVisibility(View.VISIBLE);

        RequestModel<Login> model = new RequestModel<Login>(
                getActivity(),
                Request.Method.POST,
                "https://backend.example/api/v1/android/passwordForgot",
                Login.class,
                response -> {
                    if (getActivity() == null) return;

                    if (response != null && response.message != null && !TextUtils.isEmpty(response.message)) {
                        Toast.makeText(getActivity(), response.message, Toast.LENGTH_SHORT).show();
                    }
                    progressView.setVisibility(View.GONE);
                },
                error -> {
                    progressView.setVisibility(View.GONE);
                    if (getActivity() == null) return;
                    if (error != null) {
                        Toast.makeText(getActivity(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = super.getParams();
                if (params == null) {
                    params = new HashMap<>();
                }
                params.put("email", email);
                return params;
            }
        };
    }

    /**
     * Recomputes every view from UserAuth.isLoggedIn and isFacebookUserLoggedIn. It runs at setup,
     * after each request, and from the Firebase and LiveData observers.
     */
    void updateUI() {
        // The logged-in container shows only for a UserAuth login without the Facebook flag.
        userLoggedInView.setVisibility(UserAuth.isLoggedIn(getContext()) && !isFacebookUserLoggedIn
                ? View.VISIBLE
                : View.GONE);

        // Child fragment work is skipped while no view exists.
        if (getView() != null) {
            if (UserAuth.isLoggedIn(getContext())) {
                // Adding only when no page is held, and at once, stops repeated updateUI calls
                // from stacking several UserPageFragment instances.
                if (getChildFragmentManager().findFragmentByTag("UserPageFragment") == null) {
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.user_logged_in, new UserPageFragment(), "UserPageFragment")
                            .commitNow();
                }
                closeKeyboard();
            } else {
                // Clearing the container and removing the page lets the next login add a fresh
                // UserPageFragment.
                userLoggedInView.removeAllViews();
                Fragment page = getChildFragmentManager().findFragmentByTag("UserPageFragment");
                if (page != null) {
                    getChildFragmentManager().beginTransaction().remove(page).commitNow();
                }
            }
        }
        // Depends on UserAuth only, unlike showSignInForm, which also hides the login form for a
        // Facebook login.
        loginFormView.setVisibility(UserAuth.isLoggedIn(getContext()) ? View.GONE : View.VISIBLE);
        tvSignUp.setVisibility(UserAuth.isLoggedIn(getContext()) || isFacebookUserLoggedIn ||
                !getResources().getBoolean(R.bool.can_register) ? View.GONE : View.VISIBLE);

        initMenuItemActionMoreOnly();

        // Asks the host, cast to BaseActivity, to refresh its title for the new state.
        if (getActivity() != null)
            ((BaseActivity) getActivity()).setupTitle();
    }

    /**
     * method is used for checking valid email id format.
     *
     * @param email text to check
     * @return boolean true for valid false for invalid
     */
    boolean isEmailValid(CharSequence email) {
        // Empty text does not match, so an empty field counts as invalid.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    /**
     * getResult throws ApiException when the sign-in task failed, and then no token is sent.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            Log.d("testtest", "handleSignInResult");
            sendTokenToServer(account.getIdToken());

        } catch (ApiException e) {


        }
    }

    /**
     * Sends the Google ID token to the server for authentication.
     * @param token Google ID token
     */
    private void sendTokenToServer(String token){
        // On success the server message is toasted and a returned token is stored via
        // UserAuth.login with TYPE_GOOGLE (password login passes TYPE_CLASSIC); updateUI then
        // runs.
        RequestModel<Login> model = new RequestModel<Login>(
                getActivity(),
                Request.Method.POST,
                "https://backend.example/api/v1/android/signInGoogle",
                Login.class,
                response -> {
                    progressView.setVisibility(View.GONE);
                    if (getActivity() == null) return;
                    if (response != null && response.message != null && !TextUtils.isEmpty(response.message)) {
                        Toast.makeText(getActivity(), response.message, Toast.LENGTH_LONG).show();
                    }
                    if (response != null && response.token != null) {
                        UserAuth.login(getActivity(), response, UserAuth.TYPE_GOOGLE);
                    }
                    updateUI();
                },
                error -> {
                    progressView.setVisibility(View.GONE);
                    if (getActivity() == null) return;
                    if (error != null) {
                        Toast.makeText(getActivity(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = super.getParams();
                if (params == null) {
                    params = new HashMap<>();
                }
                // The Google ID token goes under "gToken", with a fixed "flag" value of "android".
                params.put("gToken", token);
                params.put("flag", "android");
                return params;
            }
        };

    }

    /**
     * Asks the Graph "me" endpoint for this token's user and reads four fields from the JSON
     * reply; a missing field raises JSONException, whose stack trace is printed.
     */
    public void loadUserProfile(AccessToken newAccessToken) {
        GraphRequest request = GraphRequest.newMeRequest(newAccessToken, (object, response) -> {
            try {
                String first_name = object.getString("first_name");
                String last_name = object.getString("last_name");
                String email = object.getString("email");
                String id = object.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });

        // The fields parameter limits the Graph response to these four fields.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "first_name,last_name,email,id");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Takes every form value, but getParams adds each one only under the same conditions that
     * validation used.
     */
    private void register(
            String username,
            String mail,
            String pw,
            String rpw,
            String name,
            String surname,
            Calendar dateOfBirthCalendar,
            String phoneNumber) {
        progressView.setVisibility(View.VISIBLE);
        closeKeyboard();

        RequestModel<LoginResponse> model = new RequestModel<LoginResponse>(
                getActivity(),
                Request.Method.POST,
                "https://backend.example/api/v1/android/register",
                LoginResponse.class,
                response -> {
                    progressView.setVisibility(View.GONE);
                    if (getActivity() == null) return;
                    if (response != null && response.message != null && !TextUtils.isEmpty(response.message)) {
                        Toast.makeText(getActivity(), response.message, Toast.LENGTH_LONG).show();
                    }
                    // A success flag shows the registration_success toast and returns to the
                    // sign-in form. A missing response or a false flag shows error_registration,
                    // after any server message.
                    if (response != null && response.success) {
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.registration_success),
                                Toast.LENGTH_SHORT
                        ).show();

                        showSignInForm();
                    } else {
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.error_registration),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                },
                error -> {
                    if (getActivity() == null) return;
                    if (error != null) {
                        Toast.makeText(getActivity(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                    }
                    progressView.setVisibility(View.GONE);
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = super.getParams();
                if (params == null) {
                    params = new HashMap<>();
                }
                // Parameters follow the validation: username only with has_user_name, names
                // skipped for App.isDan(), birth date and phone only when hasBirthDayAndPhone is
                // true.
                if (hasUserName()) {
                    params.put("username", username);
                }
                params.put("email", mail);
                params.put("password", pw);
                params.put("repeat_password", rpw);
                if (!App.isDan()) {
                    params.put("first_name", name);
                    params.put("last_name", surname);
                }
                if (hasBirthDayAndPhone()) {
                    // Formats year-month-day with a one-based month; for example, 5 March 1990 has
                    // MONTH 2 and becomes "1990-03-05". The calendar is non-null here because
                    // validation required the tag.
                    params.put("date_of_birth", dateOfBirthCalendar.get(Calendar.YEAR) + "-" + appendZero(dateOfBirthCalendar.get(Calendar.MONTH) + 1) + "-" + appendZero(dateOfBirthCalendar.get(Calendar.DAY_OF_MONTH)));
                    params.put("phone_number", phoneNumber);
                }
                return params;
            }
        };
    }

    /**
     * Pads one-digit values, so 7 becomes "07" and 12 stays "12".
     */
    private String appendZero(int number) {
        return (number < 10 ? "0" : "") + number;
    }

    void closeKeyboard() {
        // Hides the soft keyboard using the focused view's window token; with no focused view, a
        // new unattached View is created so there is a view to take the token from.
        InputMethodManager inputManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view == null) {
                view = new View(getActivity());
            }
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook callback manager receives every result first; only RC_SIGN_IN results are
        // then read as a Google sign-in.
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result back to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data);

        //Do the following if the request is RC_SIGN_IN which means if the user is our google user
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }//End of onActivityResult

    @Override
    public void onResume() {
        // Resetting on every resume hides any open registration or forgot-password form and
        // recomputes login visibility.
        super.onResume();
        showSignInForm();
    }

    /**
     * Adds the Firebase listener here and removes it in onStop, so it only runs while the fragment
     * is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // check if user is signed in (non-null) and update UI accordingly.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reverses initMenuItemActionMore on HomeActivity, putting search back in place of the
        // overflow menu.
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).showSearchHideMore();
        }
    }

    /**
     * The birth date and phone fields are tied to App.isCedevita(); form setup, validation and
     * register all read this.
     */
    private boolean hasBirthDayAndPhone() {
        return App.isCedevita();
    }
}
