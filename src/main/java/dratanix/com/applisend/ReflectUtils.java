/*
 * Looks up a public method by name whose parameter types equal the runtime classes of the given
 * arguments, then invokes it on obj and returns its result.
 */
package dratanix.com.applisend;

import android.support.annotation.NonNull;

import java.lang.reflect.Method;

public class ReflectUtils {

	public static Object invokeMethod(@NonNull Object obj, String methodName,
									  Object... params) throws Exception {
		Class<?>[] paramsClass = null;

		if (params != null && params.length != 0) {
			paramsClass = new Class<?>[params.length];
			for (int i = 0; i < paramsClass.length; i++) {
				paramsClass[i] = params[i].getClass();
			}
		}
		Method declaredMethod = obj.getClass().getMethod(methodName, paramsClass);
		return declaredMethod.invoke(obj, params);
	}

}
