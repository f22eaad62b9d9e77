package cn.garnovex.toolkit;

// 占位类
public abstract class StubBaseDelta {
}
