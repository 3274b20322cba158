<%@ page contentType="text/plain" trimDirectiveWhitespaces="true" import="com.sun.im.portal.provider.IMProvider" %>
<%@ taglib uri="/WEB-INF/example.tld" prefix="im" %>
<%-- The portal's part: set up the channel's provider with the request. --%>
<% IMProvider provider = new IMProvider();
   provider.init("IMChannel", request);
   pageContext.setAttribute("JSPProvider", provider); %>
username: <im:value value="username"/>
token: <im:value value="token"/>
session: <im:value value="session"/>
secure mode: <im:value value="secureMode"/>
secure IM port: <im:value value="securePort"/>
secure download port: <im:value value="downloadPort"/>
username set in request scope as "user", read as $user: <im:value value="username" id="user" scope="request"/><im:value value="$user"/>
plain text: <im:value value="hello"/>
