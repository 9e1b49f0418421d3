package oracle.pg.ogcs.gmodeler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/*
 * GraphModelerUser the logged in user
 */
public class GraphModelerUser {
	
	/** login user **/
	private String m_szName;

	/*The role that is held by this user*/
	private List<String> m_lstRoles;

	/**
	 * No-argument constructor leaves the name and roles null.
	 */
	public GraphModelerUser() {}
	
	/**
	 * The roles are copied into a new list, so later changes to listRoles do not reach this user;
	 * a null set gives an empty list.
	 */
	public GraphModelerUser(String szName, Set<String>listRoles) {
		setName(szName);
		m_lstRoles = new ArrayList<String>();
		if (listRoles != null)
			m_lstRoles.addAll(listRoles);
	}
	
	public String getName() {
		return m_szName;
	}

	public void setName(String szName) {
		this.m_szName = szName;
	}

	public List<String> getRoles() {
		// Returns the live list, so callers can change this user's roles through it.
		return m_lstRoles;
	}

	public void setRoles(List<String> roles) {
		this.m_lstRoles = roles;
	}
	

}
