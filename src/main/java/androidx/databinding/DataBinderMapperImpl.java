/*
 * The package-private constructor registers exactly one child mapper with MergedDataBinderMapper;
 * any further mappers would have to be added there.
 */
package androidx.databinding;

/**
 * Normally written by the data-binding compiler: the mapper DataBindingUtil starts from. It hands
 * lookups to the app's own mapper (which adds the base adapters mapper as its dependency).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.telvitor.dashlinq.DataBinderMapperImpl());
  }
}
