/*
 * Reply model that says whether the user is an admin, plus the inherited success and html fields.
 */
package io.valralor.android.request.model;

public class IsAdminResponse extends BEBaseResponse {
    public boolean isAdmin;
}
