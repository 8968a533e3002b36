package com.ixvato.vsns.hairbotox;

import static org.junit.Assert.assertEquals;

import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import org.junit.Test;

public class AccountTest extends AppTestBase {

	@Test
	public void savedAccountLogsInOnTheNextStart() throws Exception {
		String id = seedSavedAccount("auto", newPhone(), "secret1", 3);
		startApp(MainActivity.class);
		assertEquals(id, UsersManager.getLoginUser().getId());
	}
}
