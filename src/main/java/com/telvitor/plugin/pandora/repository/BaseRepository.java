/*
 * Shared base for the repositories, holding account storage and the network service. It turns
 * PandoraException into MediaDBException and supplies login and subscription checks.
 */
package com.telvitor.plugin.pandora.repository;

import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.api.Account;
import com.telvitor.plugin.pandora.api.PandoraNetworkService;
import com.telvitor.plugin.pandora.exceptions.PandoraApiException;
import com.telvitor.plugin.pandora.exceptions.PandoraException;
import com.telvitor.plugin.pandora.storage.AccountsStorage;

import lombok.SneakyThrows;

class BaseRepository {

	final AccountsStorage accountsStorage;
	final PandoraNetworkService networkService;

	BaseRepository(AccountsStorage accountsStorage, PandoraNetworkService networkService) {
		this.accountsStorage = accountsStorage;
		this.networkService = networkService;
	}

	/**
	 * SneakyThrows lets the checked MediaDBException escape without a throws clause, so this
	 * method never returns normally.
	 */
	@SneakyThrows
	void throwAsMediaDbException(PandoraException pe) {
		throw toMediaDbException(pe);
	}

	/**
	 * An API error flagged isShowUser becomes a custom message read from its string resource. Any
	 * other exception is logged and reported as a network error carrying its raw message.
	 */
	MediaDBException toMediaDbException(PandoraException pe) {
		if (pe instanceof PandoraApiException) {
			PandoraApiException pae = (PandoraApiException) pe;
			if (pae.isShowUser()) {
				return new MediaDBException(MediaDBException.TYPE.PLUGIN_CUSTOM_MESSAGE,
						App.get().getString(pae.getApiError().getMessageRes()));
			}
		}
		PandoraLogger.logPandoraException(pe);
		return new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NETWORK_ERROR, pe.getMessage());
	}

	@SneakyThrows
	void checkLoggedIn() {
		// TextUtils.isEmpty treats both null and "" as empty, so a missing token counts as logged
		// out.
		if (TextUtils.isEmpty(accountsStorage.getUserAuthToken()))
			throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_LOGGED);
	}

	boolean isSubscriber() {
		Account account = accountsStorage.getCurrentAccount();
		// A null current account counts as a non-subscriber.
		return account != null && account.isSubscriber();
	}
}
