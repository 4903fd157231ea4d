package com.telbetix.erp.mu.looc.base;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Sessioni del web service: codice sessione del chiamante -> ID del job Asup aperto per lui.
 * Condiviso fra le richieste concorrenti del servlet.
 */
public class SessionRegistry extends ConcurrentHashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
