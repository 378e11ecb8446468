package com.cydalin.common.json;

/**
 * JSON实体类的标记接口。
 */
public interface JsonEntity {}
