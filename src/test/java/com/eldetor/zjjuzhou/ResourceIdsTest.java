/*
 * Checks by reflection that each int field of every nested R class has the id that the runtime
 * resource table gives for the same type and name. Names the table does not know (id 0) are
 * skipped, and more than 20 matches are required so the test can't pass by matching nothing.
 */
package com.eldetor.zjjuzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every resource of the built table that the shipped R.java names has R.java's id. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void shippedRMatchesResourceTable() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // Only int ids are compared; int[] fields are skipped.
                if (f.getType() != int.class) continue;
                // Style names use dots in the table and underscores in R; a style whose name holds
                // a real underscore comes back as 0 and is skipped.
                String name = type.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
                int id = res.getIdentifier(name, type.getSimpleName(), "com.eldetor.zjjuzhou");
                if (id == 0) continue;
                assertEquals(type.getSimpleName() + "/" + name, f.getInt(null), id);
                found++;
            }
        }
        assertTrue(found > 20);
    }
}
