/*
 * Holds one static list of AppSubject objects for the whole process, created empty when the class
 * loads.
 */
package app.store;

import com.evrirel.stroe.model.AppSubject;

import java.util.ArrayList;
import java.util.List;

public class AppSubjectCache {

    public static List<AppSubject> appSubjects;

    static {
        appSubjects = new ArrayList<>();
    }


}
