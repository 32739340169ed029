<%@ page contentType="text/html; charset=UTF-8" %><%-- act=picture: result 0 saved, 1 no file, 2 file not found, 3 not a picture or not written, 4 not stored --%>
<!DOCTYPE html><html><body id="picture-result" data-result="${param.result}">${param.result == '0' ? 'Picture saved.' : 'Picture not saved (error '.concat(param.result).concat(').')}</body></html>
