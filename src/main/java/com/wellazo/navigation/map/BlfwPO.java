package com.wellazo.navigation.map;

/**
 * Utils.getAllBlfw 返回列表的元素类型（尚无字段）
 */
public class BlfwPO {
}
