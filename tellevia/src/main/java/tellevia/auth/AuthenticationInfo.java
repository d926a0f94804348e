package tellevia.auth;

/**
 * Who sent a request: the name that the container authenticated, or null.
 */
public class AuthenticationInfo {
	private String authName;

	public AuthenticationInfo(String authName) {
		this.authName = authName;
	}

	public boolean certificated() {
		return authName != null;
	}

	/**
	 * @return the account of the authenticated name; its name is null when none was given.
	 */
	public Account getAuthenticatedAccount() {
		// A new Account each call, equal to any other Account with this name.
		return new Account(authName);
	}
}
