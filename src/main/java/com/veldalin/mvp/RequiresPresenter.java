/*
 * Runtime-retained, inherited annotation that names the Presenter class for the annotated type and
 * its subclasses.
 */
package com.veldalin.mvp;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresPresenter {
    Class<? extends Presenter> value();
}
