/*
 * Menu-type fragment that differs from its base only in supplying the API path
 * "subscriptionsOfUser".
 */
package io.valralor.android.controllers;

public class SubscriptionsOfUserFragment extends BaseMenuTypeFragment {

    @Override
    String getAPIPath() {
        return "subscriptionsOfUser";
    }
}
