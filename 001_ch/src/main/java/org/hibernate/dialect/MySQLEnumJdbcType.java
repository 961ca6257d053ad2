/*
 * Declares a deprecated, empty subclass of Hibernate's EnumJdbcType in Hibernate's dialect
 * package.
 */
package org.hibernate.dialect;

import org.hibernate.type.descriptor.jdbc.EnumJdbcType;

@Deprecated
public class MySQLEnumJdbcType extends EnumJdbcType {
}
