package app.sql;

import androidx.annotation.Nullable;

import sqlcommand.SqlQuery;

public interface SqlRequest extends SqlQueryParams {

    /**
     * 按名称取出一个值
     *
     * @param expression 名称
     * @param <T>        类型
     * @return 值
     */
    <T> T getAttribute(String expression);

    boolean isReadOnly();

    boolean hasParam(String name);

    /**
     * Returns a boxed Boolean, so unboxing it without a null check throws on null.
     */
    Boolean getUseCache();

    /**
     * @return 获取sql信息
     */
    SqlQuery getSqlQuery();

    boolean isDebug();


    /**
     * @return the timeout
     */
    @Nullable
    Integer getTimeout();

    /**
     * @return 返回：获取方法
     */
    String getMethod();
}
