/*
 * Signs a user in through a fixed chain of network calls: partner login, then user login, then
 * device association, then device login. Each result is fed into the credentials provider taken
 * from account storage. Every call after the partner login receives that provider, so the steps
 * cannot be reordered. The device login result is what the caller gets back.
 */
package com.telvitor.plugin.pandora.repository;

import com.telvitor.plugin.pandora.api.Credentials;
import com.telvitor.plugin.pandora.api.PandoraNetworkService;
import com.telvitor.plugin.pandora.api.PartnerResult;
import com.telvitor.plugin.pandora.api.UserResult;
import com.telvitor.plugin.pandora.exceptions.PandoraException;
import com.telvitor.plugin.pandora.storage.AccountsStorage;
import com.telvitor.plugin.pandora.storage.CredentialsProvider;

import java.security.GeneralSecurityException;
import java.util.UUID;

public class AuthRepository extends BaseRepository implements IAuthRepository {

	public AuthRepository(AccountsStorage accountsStorage, PandoraNetworkService networkService) {
		super(accountsStorage, networkService);
	}

	@Override
	public UserResult authenticate(Credentials credentials) throws PandoraException {
		PartnerResult partnerResult = networkService.partnerLogin(AccountsStorage.createPartnerAuthRequest());
		CredentialsProvider provider = accountsStorage.getCredentialsProvider();
		try {
			// A GeneralSecurityException here is rewrapped as a PandoraException that keeps only
			// the message, so callers handle a single exception type.
			provider.onPartnerLogin(partnerResult);
		} catch (GeneralSecurityException e) {
			throw new PandoraException(e.getMessage());
		}

		UserResult userResult = networkService.userLogin(credentials.getLogin(), credentials.getPassword(), provider);
		provider.onUserLogin(userResult);

		// A new random device id is made on each call, and it is stored only after associateDevice
		// returns without throwing.
		String deviceId = UUID.randomUUID().toString();
		networkService.associateDevice(deviceId, provider);
		accountsStorage.setDeviceId(deviceId);

		UserResult deviceResult = networkService.deviceLogin(provider);
		// The device login result overwrites the user login result in the provider.
		provider.onUserLogin(deviceResult);
		return deviceResult;
	}
}
