/*
 * Resolves Android resource ids by name through reflection on the generated R class of the package
 * chosen in setPkgName. It finds the nested class named by the resource type and reads the static
 * int field named by the element. A failed lookup prints its stack trace and yields 0, or null for
 * styleable arrays. The type-specific getters all delegate to one search routine.
 */
package com.bravitor.account.util;

import android.content.Context;

import java.lang.reflect.Field;

public class ResUtils {

	private static Context mContext = null;

	/**
	 * Nested R classes have binary names such as "pkg.R$layout", so the part after '$' is compared
	 * with pClass. If R for packageName cannot load, packageName is overwritten with the app's own
	 * package and the search is repeated, so later calls start from that package. An unknown type
	 * leaves r_class null; that, or a missing field, ends in the 0 return.
	 */
	private static int findElementIdByRClass(String pClass, String pElementName) {
		Class[] r_classes;
		Class r_class = null;
		try {
			r_classes = Class.forName(packageName + ".R").getClasses();
			for (int i = 0; i < r_classes.length; i++) {
				if (r_classes[i].getName().split("\\$")[1].equals(pClass)) {
					r_class = r_classes[i];
					break;
				}
			}
			return r_class.getField(pElementName).getInt(r_class);

		} catch (ClassNotFoundException e) {

			// 包名对应的R类不存在时，改用应用自身的包名再查找
			try {
				packageName = PackageUtils.getPackageName(mContext);
				r_classes = Class.forName(packageName + ".R").getClasses();
				for (int i = 0; i < r_classes.length; i++) {
					if (r_classes[i].getName().split("\\$")[1].equals(pClass)) {
						r_class = r_classes[i];
						break;
					}
				}
				return r_class.getField(pElementName).getInt(r_class);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} catch (NoSuchFieldException | NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int getAnim(String pElementName) {
		return findElementIdByRClass("anim", pElementName);
	}

	public static int getColor(String pElementName) {
		return findElementIdByRClass("color", pElementName);
	}

	public static int getDrawable(String pElementName) {
		return findElementIdByRClass("drawable", pElementName);
	}

	public static int getId(String pElementName) {
		return findElementIdByRClass("id", pElementName);
	}

	public static int getLayout(String pElementName) {
		return findElementIdByRClass("layout", pElementName);
	}

	public static int getMipmap(String pElementName) {
		return findElementIdByRClass("mipmap", pElementName);
	}

	public static int getString(String pElementName) {
		return findElementIdByRClass("string", pElementName);
	}

	public static int getStyle(String pElementName) {
		return findElementIdByRClass("style", pElementName);
	}

	public static int getStyleable(String pElementName) {
		return findElementIdByRClass("styleable", pElementName);
	}

	/**
	 * Scans R$styleable for the named int[] field. It returns null if nothing matches or the class
	 * cannot load, and unlike the int lookups it has no fallback package.
	 */
	public static int[] getStyleableIntArray(String pElementName) {
		try {
			Class styleableClass = Class.forName(
					packageName + ".R$styleable");

			for (Field field : styleableClass.getFields()) {
				if (field.getName().equals(pElementName)) {
					return (int[]) field.get(null);
				}
			}
			return null;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int getStyleables(String pStyleables) {
		return findElementIdByRClass("styleable", pStyleables);
	}

	public static int getValue(String pClass, String pElementName) {
		return findElementIdByRClass(pClass, pElementName);
	}

	private static String packageName;

	/**
	 * The context is updated on every call, but the package is set by the first call only. pkgName
	 * is kept if its R class loads; otherwise the fixed package name is used.
	 */
	public static void setPkgName(Context context, String pkgName) {
		mContext = context.getApplicationContext();
		if (ResUtils.packageName != null) return;

		try {
			Class.forName(pkgName + ".R");
			packageName = pkgName;
		} catch (Throwable e) {
			packageName = "com.bravitor.account";
		}
	}

}
