package Telbetix.smeui.uiannotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Ricerca dei metodi annotati di una classe (con cache per classe e annotazione).
 */
public class UITelbetixAnnotationManager {

	private static UITelbetixAnnotationManager iInstance = null;

	private Hashtable<String, List<Method>> iMethodCache = new Hashtable<String, List<Method>>();

	public static synchronized UITelbetixAnnotationManager getInstance() {
		if (iInstance == null)
			iInstance = new UITelbetixAnnotationManager();
		return iInstance;
	}

	/** Metodi pubblici di aClass (anche ereditati) con l'annotazione aAnnotation */
	public List<Method> getAnnotatedMethodList(Class<?> aClass, Class<? extends Annotation> aAnnotation) {
		String vKey = aClass.getName() + "/" + aAnnotation.getName();
		List<Method> vResult = iMethodCache.get(vKey);
		if (vResult == null) {
			vResult = new ArrayList<Method>();
			for (Method m : aClass.getMethods())
				if (m.isAnnotationPresent(aAnnotation))
					vResult.add(m);
			iMethodCache.put(vKey, vResult);
		}
		return vResult;
	}
}
