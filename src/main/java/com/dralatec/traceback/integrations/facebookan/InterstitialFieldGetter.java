package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

/**
 * Field getter for FacebookAdTracker's searches. It includes inherited fields, unlike getFields
 * with false.
 */
final class InterstitialFieldGetter
    implements IntegrationUtils.FieldGetter
{

    InterstitialFieldGetter(FacebookAdTracker tracker)
    {
        owner = tracker;
    }

    @Override
    public final Field[] get(Object obj)
    {
        // Same as AllFieldsGetter: the fields of the object's class and of its superclasses.
        return IntegrationUtils.getFields(obj, true);
    }

    private FacebookAdTracker owner;
}
