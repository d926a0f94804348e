package tellevia.auth;

import tellevia.util.LogWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks which accounts may handle which others. Each account with an entry in accountMap is in
 * its own member set, and reverseMap holds the same pairs from the member's side.
 */
public class AccountManager {
	// The key account "A" has permission to handle all the member
	// accounts contained in its value, and "A" is contained in the
	// value as a default.
	private Map<Account, Set<Account>> accountMap = new HashMap<Account, Set<Account>>();
	
	// Reverse search of accountMap
	private Map<Account, Set<Account>> reverseMap = new HashMap<Account, Set<Account>>();

	/**
	 * Calling this again for a known account does nothing, so members added earlier are kept. An
	 * account that is already a member keeps the accounts that may handle it.
	 */
	public void addAccount(Account account) {
		Set<Account> s = accountMap.get(account);
		if (s == null) {
			Set<Account> newSet = new HashSet<Account>();
			newSet.add(account);
			accountMap.put(account, newSet);
			Set<Account> newReverseSet = reverseMap.getOrDefault(account, new HashSet<Account>());
			newReverseSet.add(account);
			reverseMap.put(account, newReverseSet);
		}
	}
	
	/**
	 * The owner's set and reverse set are created with the owner inside, and the member's reverse
	 * set with the member inside, before the new pair is added to both.
	 */
	public void addAccount(Account account, Account member) {
		Set<Account> s = accountMap.get(account);
		Set<Account> newSet;
		if (s == null) {
			addAccount(account);
			newSet = accountMap.get(account);
		} else {
			newSet = s;
		}
		newSet.add(member);
		accountMap.put(account, newSet);
		
		// reverse map
		Set<Account> newReverseSet;
		Set<Account> rs = reverseMap.get(member);
		if (rs == null) {
			newReverseSet = new HashSet<Account>();
			newReverseSet.add(member);
		} else {
			newReverseSet = rs;
		}
		newReverseSet.add(account);
		reverseMap.put(member, newReverseSet);
	}
	
	/**
	 * Returns the accounts which are allowed to handle the given account.
	 *
	 * @param account The key account
	 */
	public Set<Account> getAllowedAccountList(Account account) {
		// The stored set itself is returned, so changes to it alter the mapping. An unknown
		// account gets a new empty set.
		Set<Account> s = reverseMap.get(account);
		if (s == null) {
			return new HashSet<Account>();
		}
		return s;
	}
	
	public void debugPrint() {
		LogWriter.qwrite("DEBUG",
				"AccountManager: " + accountMap.size() + " account" +
				(accountMap.size() == 1 ? "" : "s"));
		for (Map.Entry<Account, Set<Account>> e : accountMap.entrySet()) {
			LogWriter.qwrite("DEBUG", "account: [", e.getKey().getName(), "]");
			for (Account a : e.getValue()) {
				LogWriter.qwrite("DEBUG", "  member account: [", a.getName(), "]");
			}
		}
	}
}
