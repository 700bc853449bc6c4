<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="sec" uri="/seclib" %>
<%-- tags.jsp?q=text&n=number&url=link; each parameter is written through sec:write --%>
<% request.setAttribute("upload", new com.iflytek.seclib.file.FileUploadInfo(request.getParameter("q"), 0)); %>
<html>
<body>
<form method="post" action="transfer">
<sec:csrfToken/>
<input name="amount" value="1"> <input type="submit" value="Transfer">
</form>
<p id="html"><sec:write value="${param.q}"/></p>
<p id="bean"><sec:write name="upload" property="origFileName" scope="request"/></p>
<script>var q = '<sec:write value="${param.q}" encType="js_in_html"/>';</script>
<p id="number"><sec:write value="${param.n + 0}" format="#,##0.00"/></p>
<p><a id="url" href="<sec:write value="${param.url}" encType="url"/>">link</a></p>
<sec:csrfTokenGen/>
</body>
</html>
