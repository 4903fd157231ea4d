package Telbetix.smeui.uiannotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Classe che risponde come servizio interno di Looc.Up al servizio (funzione) name, es. JA_00_55.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InternalService {
	String name();
}
