/*
 * Turns annotated Java interfaces into HTTP clients through dynamic proxies. A call on the proxy
 * reads the method's @Get or @Post path and optional @Name mark. It then builds query params or a
 * JSON body from the parameter annotations and hands them to a ServiceMethod that executes the
 * request. Each Method's ServiceMethod is built on its first call and cached, and later calls only
 * rebuild the query or body from the new arguments. The base URL must be set before a method's
 * first call, because the cached ServiceMethod keeps the host it was built with.
 */
package com.galtavex.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.galtavex.http.annotation.Body;
import com.galtavex.http.annotation.FormField;
import com.galtavex.http.annotation.Get;
import com.galtavex.http.annotation.Name;
import com.galtavex.http.annotation.Post;
import com.galtavex.http.annotation.Query;
import com.galtavex.kwhttp.RequestMethodType;
import com.galtavex.kwhttp.HttpLog;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public final class ServiceProxy {

  private static ServiceProxy instance;
  private String baseUrl;


  private static String buildBody(String mark, Method method, Object[] args) {
    final Annotation[][] parameterAnnotationsArray = method.getParameterAnnotations();
    BodyWrapper wrapper = new BodyWrapper<>(mark);

    if (args == null || parameterAnnotationsArray.length != args.length) {
      return new Gson().toJson(wrapper);
    }

    String bodyName = null;
    for (int i = 0; i < parameterAnnotationsArray.length; i++) {

      final Annotation annotation = parameterAnnotationsArray[i].length > 0
          ? parameterAnnotationsArray[i][0] : null; // 每个参数之取一个注解

      if (annotation instanceof Body) {

        if (!TextUtils.isEmpty(bodyName)) {
          throw new RuntimeException("only allowed to have one body");
        }
        // The index is kept only so that a second @Body parameter can be detected and rejected.
        bodyName = String.valueOf(i);
        wrapper.setData(args[i]);

      } else if (annotation instanceof FormField) {

        // The first @FormField parameter gathers all form-field parameters into one map as the
        // data, then the loop stops, so later parameters are not checked.
        wrapper.setData(buildFormFields(method, args));
        break;
      } else {

        throw new RuntimeException("must body");
      }

    }

    return new Gson().toJson(wrapper);
  }


  private static Map<String, Object> buildFormFields(Method method, Object[] args) {
    Map<String, Object> params = new HashMap<>();
    final Annotation[][] parameterAnnotationsArray = method.getParameterAnnotations();
    if (args == null || parameterAnnotationsArray.length != args.length) {
      return params;
    }
    for (int i = 0; i < parameterAnnotationsArray.length; i++) {
      final Annotation annotation = parameterAnnotationsArray[i].length > 0
          ? parameterAnnotationsArray[i][0] : null; // 每个参数之取一个注解
      if (annotation instanceof FormField) {
        FormField formField = (FormField) annotation;
        params.put(formField.value(), args[i]);
      }
    }
    return params;
  }


  private static Map<String, Object> buildQueryParams(Method method, Object[] args) {
    Map<String, Object> params = new HashMap<>();
    final Annotation[][] parameterAnnotationsArray = method.getParameterAnnotations();
    if (args == null || parameterAnnotationsArray.length != args.length) {
      return params;
    }
    for (int i = 0; i < parameterAnnotationsArray.length; i++) {
      final Annotation annotation = parameterAnnotationsArray[i].length > 0
          ? parameterAnnotationsArray[i][0] : null; // 每个参数之取一个注解
      if (annotation instanceof Query) {
        Query query = (Query) annotation;
        params.put(query.value(), args[i]);
      } else {
        throw new RuntimeException("must query");
      }
    }
    return params;
  }


  /**
   * Lazily created single instance shared by all callers.
   */
  public static ServiceProxy getInstance() {
    if (instance == null) {
      instance = new ServiceProxy();
    }
    return instance;
  }


  /**
   * Keyed by interface Method and shared across every service this instance creates.
   */
  public Map<Method, ServiceMethod> methodCache = new HashMap<>();

  public final <T> T createService(final Class<T> serviceClass) {


    return (T) Proxy.newProxyInstance(serviceClass.getClassLoader(),
        new Class<?>[]{serviceClass}, new InvocationHandler() {

          @Override
          public final Object invoke(Object proxy, Method method, Object[] args)
              throws IllegalAccessException, InvocationTargetException {

            // Object methods are run against the handler itself rather than sent as requests.
            if (method.getDeclaringClass() == Object.class) { // hashCode() equals() toString()
              return method.invoke(this, args);
            }

            ServiceMethod serviceMethod;

            Annotation[] annotations = method.getAnnotations();
            RequestMethodType httpMethod = null;
            String urlSuffix = null;
            Map<String, Object> query = null;
            String body = null;
            String mark = null;
            // On a cache hit the HTTP method and URL are already fixed, so only the per-call query
            // or body is refreshed on the shared ServiceMethod.
            if (methodCache.get(method) != null) {


              serviceMethod = methodCache.get(method);
              if (serviceMethod.getHttpMethod().equals(RequestMethodType.GET)) {
                query = buildQueryParams(method, args);
                serviceMethod.setQuery(query);
              } else {
                for (Annotation annotation : annotations) {
                  if (annotation instanceof Name) {
                    Name name = (Name) annotation;
                    mark = name.value();
                    break;
                  }
                }
                body = buildBody(mark, method, args);
                serviceMethod.setBody(body);
              }

            } else {
              Type type = method.getGenericReturnType();
              // If both @Get and @Post are present, whichever the loop reaches last decides the
              // method and path.
              for (Annotation annotation : annotations) {
                if (annotation instanceof Get) {
                  Get get = (Get) annotation;
                  httpMethod = RequestMethodType.GET;
                  urlSuffix = get.value();
                  query = buildQueryParams(method, args);
                } else if (annotation instanceof Post) {
                  Post post = (Post) annotation;
                  httpMethod = RequestMethodType.POST;
                  urlSuffix = post.value();
                } else if (annotation instanceof Name) {
                  Name name = (Name) annotation;
                  mark = name.value();
                }
              }


              // An interface method with neither @Get nor @Post cannot be mapped to a request.
              if (httpMethod == null) {
                throw new RuntimeException("method exception");
              }

              // The body is built after the loop so that a @Name mark read after @Post is still
              // included.
              if (httpMethod.equals(RequestMethodType.POST)) {
                body = buildBody(mark, method, args);
              }

              if (httpMethod.equals(RequestMethodType.GET)) {
                serviceMethod = new ServiceMethod(baseUrl, urlSuffix, query, type);
              } else {
                serviceMethod = new ServiceMethod(baseUrl, urlSuffix, body, type);
              }
              methodCache.put(method, serviceMethod);
            }

            HttpLog.log("GsonRequest -->: ", "invoke() " + method.getName());
            return serviceMethod.execute();
          }

        });

  }


  public final void setBaseUrl(String url) {
    this.baseUrl = url;
  }

}
