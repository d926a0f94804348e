package tellevia.auth;

import static org.junit.Assert.assertEquals;

import java.util.Set;

import org.junit.Test;

public class AccountManagerTest {
	@Test public void accountsThatMayHandleAnAccount() {
		AccountManager manager = new AccountManager();
		manager.addAccount(new Account("a"));
		// addAccount(x, y) adds x to the set that y gets; each added account's set also holds
		// itself.
		manager.addAccount(new Account("a"), new Account("b"));
		manager.addAccount(new Account("c"), new Account("b"));
		// Adding an account that is already a member keeps who may handle it.
		manager.addAccount(new Account("b"));

		// Accounts are known by name, so new instances find the stored ones.
		assertEquals(Set.of(new Account("a"), new Account("b"), new Account("c")),
				manager.getAllowedAccountList(new Account("b")));
		assertEquals(Set.of(new Account("a")), manager.getAllowedAccountList(new Account("a")));
		assertEquals(Set.of(new Account("c")), manager.getAllowedAccountList(new Account("c")));
		// An account never added gets an empty set, not null.
		assertEquals(Set.of(), manager.getAllowedAccountList(new Account("d")));
	}
}
