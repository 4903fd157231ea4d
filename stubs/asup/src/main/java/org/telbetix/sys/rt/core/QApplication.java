/*
 * Plain stand-in of the Asup runtime: one application with its context and its managers (one of each, sharing
 * users, jobs, data queues and programs). inject() is the runtime's tiny injection: it sets the @Inject fields
 * of an object from the services by type, then calls its @PostConstruct methods.
 */
package org.telbetix.sys.rt.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telbetix.sys.il.data.QDataManager;
import org.telbetix.sys.os.cmd.QCommandManager;
import org.telbetix.sys.os.core.jobs.QJobManager;
import org.telbetix.sys.os.core.resources.QResourceManager;
import org.telbetix.sys.os.dtaq.QDataQueueManager;
import org.telbetix.sys.os.pgm.QProgramManager;
import org.telbetix.sys.rt.core.auth.QAuthenticationManager;

public class QApplication {

	private final QContext iContext;
	private final Map<Class<?>, Object> iServices = new ConcurrentHashMap<Class<?>, Object>();

	public QApplication(String aName) {
		iContext = new QContext(aName);
		QAuthenticationManager vAuthenticationManager = new QAuthenticationManager();
		putService(QApplication.class, this);
		putService(QAuthenticationManager.class, vAuthenticationManager);
		putService(QJobManager.class, new QJobManager(vAuthenticationManager));
		putService(QDataQueueManager.class, new QDataQueueManager());
		putService(QDataManager.class, new QDataManager());
		putService(QProgramManager.class, new QProgramManager());
		putService(QCommandManager.class, new QCommandManager());
		putService(QResourceManager.class, new QResourceManager());
	}

	public QContext getContext() {
		return iContext;
	}

	public <T> T getService(Class<T> aClass) {
		return aClass.cast(iServices.get(aClass));
	}

	public <T> void putService(Class<T> aClass, T aService) {
		iServices.put(aClass, aService);
	}

	public <T> T inject(T aObject) throws ReflectiveOperationException {
		for (Class<?> c = aObject.getClass(); c != Object.class; c = c.getSuperclass())
			for (Field vField : c.getDeclaredFields())
				if (has(vField, "javax.inject.Inject")) {
					Object vService = iServices.get(vField.getType());
					if (vService == null)
						throw new IllegalStateException("No service for " + vField);
					vField.setAccessible(true);
					vField.set(aObject, vService);
				}
		for (Method vMethod : aObject.getClass().getMethods())
			if (has(vMethod, "javax.annotation.PostConstruct"))
				vMethod.invoke(aObject);
		return aObject;
	}

	private static boolean has(AccessibleObject aMember, String aAnnotation) {
		for (Annotation a : aMember.getAnnotations())
			if (a.annotationType().getName().equals(aAnnotation))
				return true;
		return false;
	}
}
