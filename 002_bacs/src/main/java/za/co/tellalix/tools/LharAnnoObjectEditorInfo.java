package za.co.tellalix.tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells an object editor how a field is edited.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LharAnnoObjectEditorInfo {
	enum EditType {
		/** the field holds a file path */
		FILE
	}

	EditType editType();
}
