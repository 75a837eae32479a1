/*
 * 可加载资源的标记接口
 */
public interface Loadable extends ResourceReader 
{
}
