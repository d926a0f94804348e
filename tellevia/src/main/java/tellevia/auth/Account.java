/*
 * Wraps an account name; equals and hashCode depend on the name alone, so two accounts with the
 * same name act as the same map key.
 */
package tellevia.auth;

import tellevia.util.EqualChecker;

import java.util.Objects;

/**
 * An account. Accounts with equal names are equal.
 */
public class Account {
	private String name;

	public Account(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override public boolean equals(Object o) {
		return o instanceof Account && EqualChecker.equals(name, ((Account)o).name);
	}

	@Override public int hashCode() {
		return Objects.hashCode(name);
	}
}
